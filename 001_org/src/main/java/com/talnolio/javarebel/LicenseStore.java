package com.talnolio.javarebel;

import com.talnolio.javarebel.conf.RebelFileLayout;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;

/**
 * Licensing data kept in the preference store (<code>jrebel.prefs</code> of the JRebel home).
 */
public final class LicenseStore {

  static final String AUTHENTICATION_TOKEN = "jr_authentication_token";
  static final String LEASE_SIGNATURE = "lease_signature";
  static final String SUBSCRIPTION_TOKEN_SIGNATURE = "jr_subscription_token_signature";
  static final String INSTALLATION_GUID = "jr_installation_guid";
  private static final String SUBSCRIPTION_TOKEN = "jr_subscription_token";
  private static final String SUBSCRIPTION_OWNER = "jr_subscription_owner";
  private static final String SUBSCRIPTION_PRODUCT_END = "jr_subscription_product_end";
  private static final String SUBSCRIPTION_PRODUCT_DESCRIPTION = "jr_subscription_product_description";
  private static final String SUBSCRIPTION_MESSAGE = "jr_subscription_message";
  private static final String LICENSE_SERVER_LICENSE_TYPE = "license-server-license-type";
  private static final String ACTIVATION_TIMESTAMP = "jr_activation_timestamp";
  private static final String EVALUATION_START = "jr_evaluation_start";

  static Preferences prefs() {
    return PreferencesFactory.getInstance(RebelFileLayout.getPreferredMetaDataDir());
  }

  public static byte[] getAuthenticationToken() {
    return prefs().getBytes(AUTHENTICATION_TOKEN);
  }

  public static void setAuthenticationToken(byte[] token) {
    prefs().putBytes(AUTHENTICATION_TOKEN, token);
  }

  public static String getLicenseServerLicenseType() {
    return prefs().get(LICENSE_SERVER_LICENSE_TYPE);
  }

  public static void setLicenseServerLicenseType(int type) {
    prefs().put(LICENSE_SERVER_LICENSE_TYPE, String.valueOf(type));
  }

  static String getInstallationGuid() {
    return prefs().get(INSTALLATION_GUID);
  }

  public static void setInstallationGuid(String guid) {
    prefs().put(INSTALLATION_GUID, guid);
  }

  public static String getActivationTimestamp() {
    return prefs().get(ACTIVATION_TIMESTAMP);
  }

  public static void setActivationTimestamp(String timestamp) {
    prefs().put(ACTIVATION_TIMESTAMP, timestamp);
  }

  /** @return the start of the evaluation on this machine (epoch ms as text), null if none was recorded */
  public static Object getEvaluationData() {
    return prefs().get(EVALUATION_START);
  }

  static void setEvaluationData(String startMillis) {
    prefs().put(EVALUATION_START, startMillis);
  }

  public static void saveSubscriptionToken(SubscriptionToken token) {
    Preferences prefs = prefs();
    prefs.put(SUBSCRIPTION_TOKEN, token.getSignedData());
    prefs.putBytes(SUBSCRIPTION_TOKEN_SIGNATURE, token.getSignature());
    putOrRemove(prefs, SUBSCRIPTION_OWNER, token.getCustomerFullName());
    putOrRemove(prefs, SUBSCRIPTION_PRODUCT_END, token.getProductEndTime() == null ? null : token.getProductEndTime().toString());
    putOrRemove(prefs, SUBSCRIPTION_PRODUCT_DESCRIPTION, token.getProductDescription());
    putOrRemove(prefs, SUBSCRIPTION_MESSAGE, token.getMessageToUser());
  }

  public static void clearSubscriptionToken() {
    Preferences prefs = prefs();
    for (String key : new String[] { SUBSCRIPTION_TOKEN, SUBSCRIPTION_TOKEN_SIGNATURE, SUBSCRIPTION_OWNER, SUBSCRIPTION_PRODUCT_END,
        SUBSCRIPTION_PRODUCT_DESCRIPTION, SUBSCRIPTION_MESSAGE }) {
      prefs.remove(key);
    }
  }

  public static String getSubscriptionToken() {
    return prefs().get(SUBSCRIPTION_TOKEN);
  }

  public static byte[] getSubscriptionTokenSignature() {
    return prefs().getBytes(SUBSCRIPTION_TOKEN_SIGNATURE);
  }

  public static String getSubscriptionOwner() {
    return prefs().get(SUBSCRIPTION_OWNER);
  }

  public static Long getSubscriptionProductEnd() {
    String end = prefs().get(SUBSCRIPTION_PRODUCT_END);
    return end == null ? null : Long.valueOf(end);
  }

  public static String getMessageToUser() {
    return prefs().get(SUBSCRIPTION_MESSAGE);
  }

  public static String getSubscriptionProductDescription() {
    return prefs().get(SUBSCRIPTION_PRODUCT_DESCRIPTION);
  }

  private static void putOrRemove(Preferences prefs, String key, String value) {
    if (value == null) {
      prefs.remove(key);
    } else {
      prefs.put(key, value);
    }
  }
}
