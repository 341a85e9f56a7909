package com.talnolio.javarebel;

/**
 * Licence data fetched from the licence server when it hands out no lease.
 */
public interface RemoteLicensing {

  RemoteLicenseData getRemoteData() throws LicensingException;

  RemoteLicenseData getStatusCheckData() throws LicensingException;

  /** The signed answer of the licence server: the fallback URL of the licence. */
  class RemoteLicenseData {

    public final String value;

    public RemoteLicenseData(String value) {
      this.value = value;
    }
  }
}
