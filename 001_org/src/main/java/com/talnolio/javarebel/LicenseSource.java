package com.talnolio.javarebel;

public interface LicenseSource {

  License getLicense() throws LicensingException;

  Kind MYJREBEL = Kind.MYJREBEL;
  Kind LICENSE_SERVER = Kind.LICENSE_SERVER;
  Kind LICENSE_FILE = Kind.LICENSE_FILE;
  Kind REMOTING = Kind.REMOTING;

  /** The kind of source a licence came from; a kind holds no licence of its own. */
  enum Kind implements LicenseSource {
    MYJREBEL, LICENSE_SERVER, LICENSE_FILE, REMOTING;

    public License getLicense() {
      return null;
    }
  }

}
