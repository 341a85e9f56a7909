package com.talnolio.javarebel;

import java.io.File;

import com.talnolio.javarebel.conf.PropertyResolver;
import com.talnolio.javarebel.conf.RebelFileLayout;

/**
 * Licensing settings: system properties first, then <code>jrebel.properties</code> (keys in
 * {@link RebelLicenseKeys}). A licence-server URL or e-mail set here wins over the saved one until it is
 * set back to null.
 */
public final class LicenseServerSettings {

  private static volatile String url;
  private static volatile String email;

  private static String get(String key) {
    return new PropertyResolver().getProperty(key);
  }

  /** @return the path of the activated licence file ({@code rebel.license}), or null */
  public static String getLicenseFilePath() {
    return get(RebelLicenseKeys.LICENSE_PROPERTY);
  }

  public static File getInstallDirectory() {
    return RebelFileLayout.getPreferredMetaDataDir();
  }

  public static File getCurrentDirectory() {
    return new File(System.getProperty("user.dir"));
  }

  public static String getServerUrl() {
    return getUrl();
  }

  public static String getUrl() {
    String value = url != null ? url : get(RebelLicenseKeys.LICENSE_URL_PROPERTY);
    return value == null || value.trim().length() == 0 ? null : value.trim();
  }

  public static void setUrl(String newUrl) {
    url = newUrl;
  }

  public static String getEmail() {
    return email != null ? email : get(RebelLicenseKeys.LICENSE_EMAIL_PROPERTY);
  }

  public static void setEmail(String newEmail) {
    email = newEmail;
  }

  /** @return the preferred licence source: 0 licence file, 1 licence server, 2 myJRebel */
  public static int getIndex() {
    try {
      return Integer.parseInt(get(RebelLicenseKeys.PREFERRED_LICENSE_PROPERTY).trim());
    }
    catch (Exception e) {
      return 0;
    }
  }

  public static String getHost() {
    String host = get(RebelLicenseKeys.MYJREBEL_HOST_PROPERTY);
    return host != null ? host : RebelLicenseKeys.MYJREBEL_HOST;
  }

  public static int getPort() {
    try {
      return Integer.parseInt(get(RebelLicenseKeys.MYJREBEL_PORT_PROPERTY).trim());
    }
    catch (Exception e) {
      return RebelLicenseKeys.MYJREBEL_DEFAULT_PORT;
    }
  }
}
