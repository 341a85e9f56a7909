package org.zeroturnaround.jrebel.ide.common.utils;

public class StringUtils {

  /** @return the text cut to at most maxChars characters, ending with "..." if cut */
  public static String ellipsify(String text, int maxChars) {
    return org.apache.commons.lang3.StringUtils.abbreviate(text, maxChars);
  }
}
