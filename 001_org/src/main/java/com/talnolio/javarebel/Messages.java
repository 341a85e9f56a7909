package com.talnolio.javarebel;

import java.util.HashMap;
import java.util.Map;

/**
 * User texts for the licence server's status codes (see {@link LicenseProvider}).
 */
public final class Messages {

  private static final Map<String, String> TEXTS = new HashMap<String, String>();

  static {
    TEXTS.put(LicenseProvider.STATUS_SEATS_EXHAUSTED, "No free seats left on the License Server.");
    TEXTS.put(LicenseProvider.STATUS_OFFLINE_LEASES_FORBIDDEN, "The License Server does not allow offline seats.");
    TEXTS.put(LicenseProvider.STATUS_SIGNATURE_ERROR, "The License Server answer did not pass signature verification.");
    TEXTS.put(LicenseProvider.STATUS_INVALID_CREDENTIALS, "The License Server refused the credentials.");
    TEXTS.put(LicenseProvider.STATUS_MISSING_CREDENTIALS, "The License Server needs credentials.");
    TEXTS.put(LicenseProvider.STATUS_EMAIL_REQUIRED, "The License Server needs an e-mail address.");
    TEXTS.put(LicenseProvider.STATUS_INVALID_EMAIL, "The License Server refused the e-mail address.");
    TEXTS.put(LicenseProvider.STATUS_EMAILS_MISMATCH, "The e-mail address does not match the one of this seat.");
    TEXTS.put(LicenseProvider.STATUS_USER_BLOCKED, "Your user is blocked on the License Server.");
    TEXTS.put(LicenseProvider.STATUS_CLIENTS_LIMIT_EXCEEDED, "Too many installations were activated with this e-mail address.");
  }

  /** @return the text for the key, or the key itself */
  public static String get(String key) {
    String text = TEXTS.get(key);
    return text != null ? text : key;
  }
}
