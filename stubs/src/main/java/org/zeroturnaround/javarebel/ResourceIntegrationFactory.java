/*
 * STAND-IN (stubs/) for the JRebel agent runtime: hands out its file-listener registry.
 */
package org.zeroturnaround.javarebel;

public class ResourceIntegrationFactory {

  private static final ResourceIntegration instance = new ResourceIntegration();

  public static ResourceIntegration getInstance() {
    return instance;
  }
}
