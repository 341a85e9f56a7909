package com.talnolio.javarebel;

public interface LicenseSource {

  License getLicense() throws LicensingException;

}
