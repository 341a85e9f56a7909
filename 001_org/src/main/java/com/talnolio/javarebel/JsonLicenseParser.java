/*
 * Reads license fields stored in a JSON object as arrays of signed byte values and turns them into
 * bytes, strings, longs or calendars. Each typed getter looks up the key and passes the array to
 * jsonArrayToBytes, which rebuilds the bytes by parsing the array's text form. Long and calendar
 * values are those bytes read as a decimal number string, and the calendar value is taken as epoch
 * milliseconds.
 */
package com.talnolio.javarebel;

import java.util.Calendar;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

public final class JsonLicenseParser {

  private static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing");

  public static String getString(JSONObject object, String key) {
    JSONArray array = (JSONArray) object.get(key);
    // Bytes are decoded with the platform default charset.
    return new String(jsonArrayToBytes(array));
  }

  public static byte[] getBytes(JSONObject object, String key) {
    JSONArray array = (JSONArray) object.get(key);
    if (array == null) {
      return null;
    }
    return jsonArrayToBytes(array);
  }

  public static Long getLong(JSONObject object, String key) {
    byte[] bb = getBytes(object, key);
    if (bb != null) {
      // For example an array [49,50] is the text "12" and gives 12; text that is not a decimal
      // number throws NumberFormatException.
      return Long.valueOf(new String(bb));
    }
    return null;
  }

  private static Calendar getCalendar(JSONObject object, String key) {
    byte[] bb = getBytes(object, key);
    return bytesToCalendar(bb);
  }

  private static Calendar bytesToCalendar(byte[] bb) throws IllegalArgumentException {
    if (bb == null) {
      return null;
    }
    try {
      String dateString = new String(bb);
      long d = Long.parseLong(dateString);
      Calendar c = Calendar.getInstance();
      c.setTimeInMillis(d);
      return c;
    } catch (Exception e) {
      throw new IllegalArgumentException(e);
    }
  }

  private static byte[] jsonArrayToBytes(JSONArray array) {
    // The early return keeps an empty array empty: splitting an empty string yields one empty
    // element, which would give a one-byte result.
    if (array.size() == 0) {
      return new byte[0];
    }

    // The text form of the array, such as [1,-2,3], is stripped of its brackets and split on
    // commas, so each element must print as a plain byte value.
    String arrayString = array.toString();
    if (arrayString.startsWith("[")) {
      arrayString = arrayString.substring(1);
    }
    if (arrayString.endsWith("]")) {
      arrayString = arrayString.substring(0, arrayString.length() - 1);
    }

    String[] numbers = arrayString.split(",");

    byte[] result = new byte[numbers.length];
    for (int i = 0; i < numbers.length; i++) {
      try {
        result[i] = Byte.parseByte(numbers[i]);
      } catch (NumberFormatException e) {
        LOG.warn("Unable to parse JSON byte array. Invalid element " + numbers[i]);
        LOG.warn("Input string was " + arrayString);
      }
    }
    return result;
  }

  /**
   * Same bracket stripping and comma split as jsonArrayToBytes, but starting from a string; null
   * gives an empty array.
   */
  private static byte[] parseByteArray(String input) {
    if (input == null) {
      return new byte[0];
    }

    if (input.startsWith("[")) {
      input = input.substring(1);
    }
    if (input.endsWith("]")) {
      input = input.substring(0, input.length() - 1);
    }

    String[] _bytes = input.split(",");
    byte[] result = new byte[_bytes.length];
    for (int i = 0; i < _bytes.length; i++) {
      try {
        result[i] = Byte.parseByte(_bytes[i]);
      } catch (NumberFormatException e) {
        LOG.warn("Unable to parse JSON byte array. Invalid element " + _bytes[i]);
        LOG.warn("Input string was " + input);
      }
    }

    return result;
  }

  /**
   * A key that is missing and a key mapped to JSON null both come back as null from get, so both
   * fall back to the default.
   */
  private static Object getOrDefault(JSONObject object, Object key, Object defaultValue) {
    Object result = object.get(key);
    if (result == null) {
      result = defaultValue;
    }
    return result;
  }
}
