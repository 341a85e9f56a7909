/*
 * Resolves UI text by key from the "messages" resource bundle, loaded once when the class
 * initializes.
 */
package com.talnolio.jrebel.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class MsgProvider {

  private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("messages");

  public static final String getMsg(String key) {
    if (key == null || key.trim().length() == 0) {
      throw new IllegalArgumentException("Argument is null or empty string");
    }
    try {
      return BUNDLE.getString(key);
    } catch (MissingResourceException e) {
      // A missing key gives a visible marker instead of an exception, for example "x.y" becomes
      // "???_x.y".
      return "???_" + key;
    }
  }

  public static final String getMsg(String key, Object... args) {
    String pattern = getMsg(key);
    // The pattern uses String.format % specifiers, and a missing key's marker is formatted as it
    // stands.
    return String.format(pattern, args);
  }
}
