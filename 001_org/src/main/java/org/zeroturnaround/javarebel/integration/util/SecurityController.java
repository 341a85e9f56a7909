package org.zeroturnaround.javarebel.integration.util;

import java.security.PrivilegedAction;

import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;

/**
 * Runs code with the security manager disabled by the agent.
 */
public class SecurityController {

  public static <T> T doWithoutSecurityManager(PrivilegedAction<T> action) {
    Integration integration = IntegrationFactory.getInstance();
    integration.disableSecurityManager();
    try {
      return action.run();
    } finally {
      integration.enableSecurityManager();
    }
  }
}
