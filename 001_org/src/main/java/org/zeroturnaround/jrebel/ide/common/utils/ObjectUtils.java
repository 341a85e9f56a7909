package org.zeroturnaround.jrebel.ide.common.utils;

public class ObjectUtils {

  /** @return the value, or the default if the value is null */
  public static <T> T notNullable(T value, T defaultValue) {
    return org.apache.commons.lang3.ObjectUtils.defaultIfNull(value, defaultValue);
  }
}
