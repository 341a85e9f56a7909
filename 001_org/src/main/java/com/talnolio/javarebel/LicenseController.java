package com.talnolio.javarebel;

public interface LicenseController {

  boolean isActive();

  boolean isExpired();

  void refresh();

  void clearCache();

  LicenseDetails getLicenseDetails();

  void save();

}
