package org.zeroturnaround.javarebel;

/**
 * Hands out the current licence info (for the usage reports).
 */
public interface SDKLicenceInfoProvider {

  Licensing.SDKLicenseInfo getLicenceInfo();
}
