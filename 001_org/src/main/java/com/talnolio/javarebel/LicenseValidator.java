package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.LicenceType;

/**
 * Refuses a licence that names no licence type.
 */
public final class LicenseValidator {

  public void check(License license) throws LicensingException {
    if (license.getLicenceType() == null || license.getLicenceType() == LicenceType.UNLICENSED) {
      throw new LicensingException("No valid license found.");
    }
  }
}
