package org.zeroturnaround.jrebel.ide.common.utils;

public class HtmlUtils {

  public static String html(String body) {
    return "<html>" + body + "</html>";
  }

  /** Bold text. */
  public static String fat(String text) {
    return "<b>" + text + "</b>";
  }
}
