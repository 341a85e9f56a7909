package org.zeroturnaround.javarebel;

import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Hands out licensing loggers that write through {@link Log}, each message tagged with the logger's name.
 */
public class LicensingLoggerFactory {

  public static LicensingLogger getInstance(String name) {
    return new LogLicensingLogger(name);
  }

  private static class LogLicensingLogger implements LicensingLogger {

    private static final Log log = Log.getInstance(LicensingLogger.class);

    private final String prefix;

    LogLicensingLogger(String name) {
      this.prefix = "[" + name + "] ";
    }

    public void trace(String msg) {
      log.trace(prefix + msg);
    }

    public void trace(String format, Object... args) {
      log.trace(prefix + format, args);
    }

    public void debug(String msg) {
      log.debug(prefix + msg);
    }

    public void debug(String format, Object... args) {
      log.debug(prefix + format, args);
    }

    public void info(String msg) {
      log.info(prefix + msg);
    }

    public void info(String format, Object... args) {
      log.info(prefix + format, args);
    }

    public void warn(String msg) {
      log.warn(prefix + msg);
    }

    public void error(String msg, Throwable t) {
      log.error(prefix + msg, t);
    }

    public void error(Throwable t) {
      log.error(prefix + t, t);
    }

    public void infoEcho(String msg) {
      info(msg);
      System.out.println(msg);
    }

    public void warnEcho(String msg) {
      warn(msg);
      System.out.println(msg);
    }

    public void errorEcho(String msg) {
      log.error(prefix + msg);
      System.err.println(msg);
    }
  }
}
