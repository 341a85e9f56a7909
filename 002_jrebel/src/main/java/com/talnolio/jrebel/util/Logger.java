/*
 * Writes each message at its level as a prefixed, tagged line in the IDE message log and forwards
 * it to the client Log. Error messages also go to System.err, and error(Object) sends Throwables
 * on to error(Object, Throwable) with no message.
 */
package com.talnolio.jrebel.util;

import oracle.ide.log.LogManager;

import org.zeroturnaround.jrebel.client.logger.Log;

public class Logger {

  private static final Log log = Log.getInstance(Logger.class);
  private static final String LOG_PREFIX = "JREBEL: ";

  public static void error(Object o) {
    if (o instanceof Throwable) {
      // With a null message only the throwable's lines are written, and the final log.error
      // receives the string "null".
      error(null, (Throwable) o);
    } else {
      log(LOG_PREFIX + "[ERROR]   " + o.toString());
      System.err.println(o.toString());
  	  log.error(String.valueOf(o));
    }
  }

  public static void error(Object o, Throwable t) {
    if (o != null) {
      log(LOG_PREFIX + "[ERROR]   " + o.toString());
      System.err.println(o.toString());
    }
    if (t != null) {
      log(LOG_PREFIX + "[ERROR]   " + t.getClass().getName());
      log(LOG_PREFIX + "[ERROR]   " + t.getMessage());
      final StackTraceElement[] stackTrace = t.getStackTrace();
      if (stackTrace != null && stackTrace.length > 0) {
        // At most six frames are written; for example, a 10-frame trace gives six lines then
        // "....", with the full trace printed to stderr.
        int max = stackTrace.length > 6 ? 6 : stackTrace.length;
        for (int i = 0; i < max; i++) {
          final StackTraceElement el = stackTrace[i];
          log(LOG_PREFIX + "       \t" + el.getClassName() + "." + el.getMethodName() + "(" + el.getLineNumber() + ")");
        }
        log(LOG_PREFIX + "       \t....");
        t.printStackTrace();
      }
    }
    log.error(String.valueOf(o), t);
  }

  public static void warn(Object o) {
    log(LOG_PREFIX + "[WARNING] " + o.toString());
	  log.warn(String.valueOf(o));
  }

  public static void info(Object o) {
    log(LOG_PREFIX + "[INFO]    " + o.toString());
	  log.info(String.valueOf(o));
  }

  public static void debug(Object o) {
    log(LOG_PREFIX + "[DEBUG]   " + o.toString());
	  log.debug(String.valueOf(o));
  }
  
  private static void log(Object o) {
    // showLog runs before every line, so each message brings the log window into view.
    LogManager.getLogManager().showLog();
    LogManager.getLogManager().getMsgPage().log(o + "\n");
  }

}
