/*
 * Collects the starting values for the license activation panel from the default JRebel
 * configuration and the stored preferences. The configuration is first reinitialized from the
 * given jar file. Then the license file, server URL, server email and stored activation token are
 * read. A mode is chosen from the preferred-license setting.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.io.File;

import org.apache.commons.codec.binary.Base64;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

public class InitialDataProvider {

  public static JRebelLicenseActivationPanel.Data getInitialData(final File jarFile) {
    // Must run before the reads below, since each conf() call fetches the default configuration
    // and the values should reflect jarFile.
    conf().reinit(jarFile);

    // AUTHENTICATION TOKEN, if any
    String registrationCode = getActivationCode();

    // SINGLE-PURPOSE LICENSE FILE
    final File licFile = conf().licenseFile().getValueOrDefault();

    // LICENSING BACK-END URL
    final String licServerUrl = conf().licenseServerUrl().getValueOrDefault();

    // LICENSING BACK-END E-MAIL (used with LICENSE_SERVER mode)
    final String email = conf().licenseServerEmail().getValueOrDefault();

    // the default mode has to be calculate on the basis of pre-set fields
    final JRebelLicenseActivationPanel.Mode licenseActivationMode;
    // 0 selects license file, 1 license server and 2 activation code; any other value, such as 7,
    // also falls back to activation code.
    switch (conf().preferredLicense().getValueOrDefault()) {
      case 0:
        licenseActivationMode = JRebelLicenseActivationPanel.Mode.LICENSE_FILE;
        break;
      case 1:
        licenseActivationMode = JRebelLicenseActivationPanel.Mode.LICENSE_SERVER;
        break;
      case 2:
        licenseActivationMode = JRebelLicenseActivationPanel.Mode.ACTIVATION_CODE;
        break;
      default:
        licenseActivationMode = JRebelLicenseActivationPanel.Mode.ACTIVATION_CODE;
        break;
    }
    return new JRebelLicenseActivationPanel.Data(
        licenseActivationMode, registrationCode, licFile, licServerUrl, email);
  }

  private static String getActivationCode() {
    PreferencesWrapper prefs = PreferencesWrapper.getInstance();
    byte[] authenticationToken = prefs.getPrefs().getBytes("jr_authentication_token");
    // The stored token bytes are returned Base64-encoded; with no token stored the code is the
    // empty string, not null.
    return authenticationToken == null ? "" : Base64.encodeBase64String(authenticationToken);
  }

  private static JRebelConfiguration conf() {
    return JRebelConfiguration.getDefault();
  }

}
