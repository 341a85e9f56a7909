package com.talnolio.javarebel;

import java.util.UUID;

/**
 * The GUID of this installation, made once and kept in the preference store; an override set for an
 * activation wins while it is set.
 */
public final class InstallationInfo {

  private static volatile String overrideGuid;

  public static synchronized String getInstallationGuid() {
    if (overrideGuid != null) {
      return overrideGuid;
    }
    String guid = LicenseStore.getInstallationGuid();
    if (guid == null) {
      guid = UUID.randomUUID().toString();
      LicenseStore.setInstallationGuid(guid);
    }
    return guid;
  }

  public static void setOverrideGuid(String guid) {
    overrideGuid = guid;
  }
}
