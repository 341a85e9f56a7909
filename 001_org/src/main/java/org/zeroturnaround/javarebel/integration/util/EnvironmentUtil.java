/*
 * Reads JVM system properties once, when the class loads, into static constants and returns them
 * from static getters for OS family, bitness and Java level. Every hasJavaN check compares the
 * same parsed version number.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.util.Locale;

/**
 * Utility class for figuring out different properties of environment.
 */
public class EnvironmentUtil {
  
  private static final int java = evalJavaVersion();
  /**
   * Upper-casing with Locale.ENGLISH keeps the match independent of the default locale, so
   * "Windows 10" gives true.
   */
  private static final boolean isWindows = System.getProperty("os.name").toUpperCase(Locale.ENGLISH).indexOf("NDOWS") != -1;
  /**
   * Windows 95 and 98 contain "NDOWS 9"; Windows ME contains "NDOWS ME".
   */
  private static final boolean isWindows9x = System.getProperty("os.name").toUpperCase(Locale.ENGLISH).indexOf("NDOWS 9") != -1
      || System.getProperty("os.name").toUpperCase(Locale.ENGLISH).indexOf("NDOWS ME") != -1;
  /**
   * A JVM without sun.arch.data.model counts as 32-bit, so is64bit returns false there.
   */
  private static final boolean is32bit = System.getProperty("sun.arch.data.model") == null ||
      System.getProperty("sun.arch.data.model").equals("32");
  private static final boolean isMac = System.getProperty("os.name").toUpperCase(Locale.ENGLISH).indexOf("MAC") != -1;
  private static final boolean isLinux = System.getProperty("os.name").toUpperCase(Locale.ENGLISH).indexOf("LINUX") != -1;
  /**
   * Exact match, so "x86_64" gives false.
   */
  private static final boolean isAmd64 = "amd64".equals(System.getProperty("os.arch"));
  
  private static int evalJavaVersion() {
    String version = System.getProperty("java.specification.version");
    // "1.8" yields 8 from the part after the first dot; "11" parses whole.
    if (version.indexOf('.')!=-1) {
      String minor = version.split("\\.")[1];
      return Integer.parseInt(minor);
    }
    return Integer.parseInt(version);
  }

  public static boolean isWindows() {
    return isWindows;
  }
  
  public static boolean isWindows9x() {
    return isWindows9x;
  }
  
  public static boolean is32bit() {
    return is32bit;
  }
  
  public static boolean is64bit() {
    return !is32bit;
  }
  
  /** @return whether a JVM of the given <code>os.arch</code> is a 64-bit one */
  public static boolean is64Bit(String osArch) {
    // Checks a given string, so "aarch64" gives true while "x86" or null gives false.
    return osArch != null && osArch.contains("64");
  }

  public static boolean isMac() {
    return isMac;
  }
  
  public static boolean isLinux() {
    return isLinux;
  }
  
  public static boolean isAmd64() {
    return isAmd64;
  }

  public static boolean hasJava5() {
    return java >= 5;
  }

  public static boolean hasJava6() {
    return java >= 6;
  }

  public static boolean hasJava7() {
    return java >= 7;
  }

  public static boolean hasJava8() {
    return java >= 8;
  }

  public static boolean hasJava9() {
    return java >= 9;
  }

  public static int getJavaVersion() {
    return java;
  }
  
}
