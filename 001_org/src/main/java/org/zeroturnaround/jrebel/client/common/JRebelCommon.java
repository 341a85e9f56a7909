package org.zeroturnaround.jrebel.client.common;

import java.io.File;

public class JRebelCommon {

  /** @return the JRebel home folder: the system property <code>rebel.base</code> if set, else <code>~/.jrebel</code> */
  public static File getUserHomeDir() {
    String base = System.getProperty("rebel.base");
    if (base != null && base.trim().length() > 0) {
      return new File(base.trim());
    }
    return new File(System.getProperty("user.home"), ".jrebel");
  }
}
