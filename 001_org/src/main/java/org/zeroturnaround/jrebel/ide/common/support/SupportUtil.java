package org.zeroturnaround.jrebel.ide.common.support;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;

public class SupportUtil {

  /** Base64 of the UTF-8 bytes; an empty string for null. */
  public static String encodeBase64(String text) {
    return text == null ? "" : Base64.encodeBase64String(text.getBytes(StandardCharsets.UTF_8));
  }
}
