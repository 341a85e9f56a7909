package org.zeroturnaround.javarebel;

/**
 * Logger of the licensing classes; the echo forms also print to the console.
 */
public interface LicensingLogger {

  void trace(String msg);

  void trace(String format, Object... args);

  void debug(String msg);

  void debug(String format, Object... args);

  void info(String msg);

  void info(String format, Object... args);

  void warn(String msg);

  void error(String msg, Throwable t);

  void error(Throwable t);

  void infoEcho(String msg);

  void warnEcho(String msg);

  void errorEcho(String msg);
}
