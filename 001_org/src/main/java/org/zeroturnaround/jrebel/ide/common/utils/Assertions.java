package org.zeroturnaround.jrebel.ide.common.utils;

import org.apache.commons.lang3.Validate;

public class Assertions {

  /** @throws NullPointerException with the message if the value is null */
  public static void assertNotNull(String message, Object value) {
    Validate.notNull(value, message);
  }
}
