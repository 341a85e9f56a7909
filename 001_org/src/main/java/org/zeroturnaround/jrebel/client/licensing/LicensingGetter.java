package org.zeroturnaround.jrebel.client.licensing;

/**
 * Gives the licensing of the JRebel the IDE uses; handed to {@link Watcher#init(LicensingGetter)}.
 */
public interface LicensingGetter {

  JRebelLicensing getLicensing();
}
