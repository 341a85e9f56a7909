package org.zeroturnaround.javarebel.integration.util;

/**
 * Describes objects for log messages.
 */
public class MiscUtil {

  /** @return the class name and identity hash of the object, as Object.toString() would give them */
  public static String identityToString(Object o) {
    return o == null ? "null" : o.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(o));
  }

  /** @return the object's own toString(), or its identity when that fails */
  public static String dumpToString(Object o) {
    try {
      return String.valueOf(o);
    } catch (Throwable t) {
      return identityToString(o);
    }
  }
}
