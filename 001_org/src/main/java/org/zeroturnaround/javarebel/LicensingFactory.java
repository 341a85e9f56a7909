package org.zeroturnaround.javarebel;

import com.talnolio.javarebel.SDKLicensingImpl;

/**
 * Hands out the licensing implementation.
 */
public class LicensingFactory {

  private static final Licensing INSTANCE = new SDKLicensingImpl();

  public static Licensing getInstance() {
    return INSTANCE;
  }
}
