/*
 * Static helpers that convert byte arrays to and from Base64 text, produce random bytes and
 * tokens, format bytes as a bracketed list, and read one Java-serialized object from a byte array.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Random;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;

public final class ByteUtils {

  private static final Random RANDOM = new Random();

  /**
   * Null passes through as null in both Base64 directions, so callers can chain the two on
   * optional values.
   */
  public static String toBase64String(byte[] input) {
    if (input == null) {
      return null;
    }
    return new String(Base64.encodeBase64(input));
  }

  public static byte[] fromBase64String(String input) {
    if (input == null) {
      return null;
    }

    return Base64.decodeBase64(input.getBytes());
  }

  public static byte[] randomBytes(int length) {
    byte[] bytes = new byte[length];
    RANDOM.nextBytes(bytes);
    return bytes;
  }

  public static String randomString() {
    // 32 random bytes encode to a 44-character Base64 string: ten 3-byte groups give 40
    // characters, and the last 2 bytes give 4 more with one pad character.
    byte[] bytes = randomBytes(32);
    return toBase64String(bytes);
  }

  private static String bytesToString(byte[] bytes) {
    StringBuilder sb = new StringBuilder();
    sb.append("[");
    // Produces text such as [1, -2, 3]; an empty array gives [].
    for (int i = 0; i < bytes.length; i++) {
      sb.append(bytes[i]);
      if (i + 1 < bytes.length) {
        sb.append(", ");
      }
    }
    sb.append("]");
    return sb.toString();
  }

  public static Object deserialize(byte[] b) throws IOException, ClassNotFoundException {
    ObjectInputStream ois = null;
    try {
      ois = new ObjectInputStream(new ByteArrayInputStream(b));
      return ois.readObject();
    } finally {
      // The stream is closed in finally whether or not readObject throws.
      IOUtils.closeQuietly(ois);
    }
  }
}
