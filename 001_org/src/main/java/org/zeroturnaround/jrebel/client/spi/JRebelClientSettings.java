package org.zeroturnaround.jrebel.client.spi;

import com.talnolio.jrebel.ide.common.CoreType;

import java.net.URL;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.jrebel.client.hostenv.ProxySettings;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensingCLI;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

/**
 * Setting wrapper for JRebel Client
 */
public class JRebelClientSettings {


  // Environment related properties

  /**
   * IDE name.
   */
  public static final String PROPERTY_REBEL_ENV_IDE = "rebel.env.ide";

  /**
   * IDE product.
   */
  public static final String PROPERTY_REBEL_ENV_IDE_PRODUCT = "rebel.env.ide.product";

  /**
   * Version of the IDE
   */
  public static final String PROPERTY_REBEL_ENV_IDE_VERSION = "rebel.env.ide.version";

  /**
   * JRebel agent version number.
   */
  public static final String PROPERTY_REBEL_VERSION = "rebel.version";

  /**
   * IDE plugin version number.
   */
  public static final String PROPERTY_REBEL_ENV_IDE_PLUGIN_VERSION = "rebel.env.ide.plugin.version";

  /**
   * Initial installation timestamp.
   */
  private static final String PROPERTY_REBEL_FIRST_INSTALL_TIMESTAMP = "rebel.first.install.timestamp";

  /**
   * Flag is used to determine if user has already agreed to EULA.
   */
  private static final String PROPERTY_REBEL_ACTIVATION_EULA_AGREED = "rebel.activation.eula.agreed";

  public String getProperty(String propertyName) {
    return null;
  }

  public CoreType getCoreType() {
    return CoreType.LEGACY;
  }

  public String getCoreVersion() {
    return "";
  }

  public static void setFirstInstallTimestamp() {
    Preferences preferences = JRebelLicensingCLI.getPreferences();
    String timestamp = preferences.get(PROPERTY_REBEL_FIRST_INSTALL_TIMESTAMP);
    if (StringUtils.isBlank(timestamp)) {
      timestamp = String.valueOf(System.currentTimeMillis());
      preferences.put(PROPERTY_REBEL_FIRST_INSTALL_TIMESTAMP, timestamp);
    }
  }

  /**
   * This flag is used to determine if user has already agreed to EULA.
   * @param eulaFlag if true then this flag indicates that user has agreed to EULA already.
   */
  public static void setEulaFlag(boolean eulaFlag) {
    JRebelLicensingCLI.getPreferences().put(PROPERTY_REBEL_ACTIVATION_EULA_AGREED, Boolean.toString(eulaFlag));
  }

  public static boolean getEulaFlag() {
    return Boolean.valueOf(JRebelLicensingCLI.getPreferences().get(PROPERTY_REBEL_ACTIVATION_EULA_AGREED, "false"));
  }

  public static Long getFirstInstallTimestamp() {
    return PreferencesWrapper.getInstance().getLongPref(PROPERTY_REBEL_FIRST_INSTALL_TIMESTAMP, 0L).getValue();
  }

  @Nullable
  public ProxySettings getProxySettings(@NotNull URL url) {
    return null;
  }

  @Nullable
  public Product getProduct() {
    return null;
  }

  public static enum Product {
    ECLIPSE, INTELLIJ, NETBEANS, JDEVELOPER
  }

}
