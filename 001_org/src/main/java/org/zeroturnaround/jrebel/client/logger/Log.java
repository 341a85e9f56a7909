package org.zeroturnaround.jrebel.client.logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.zeroturnaround.jrebel.client.common.JRebelCommon;

/**
 * The logger of the IDE plugin and its libraries. Messages take slf4j-style <code>{}</code> placeholders;
 * a trailing {@link Throwable} argument is printed with its stack trace. Until {@link #init(Product)} or
 * {@link #standaloneInit(File, LogLevel)} chooses a log file, messages of level INFO and above go to stderr.
 */
public class Log {

  public enum Product {
    JDEVELOPER
  }

  public enum LogLevel {
    TRACE, DEBUG, INFO, WARN, ERROR
  }

  private static volatile PrintStream out = System.err;
  private static volatile LogLevel level = LogLevel.INFO;

  private final String name;

  private Log(String name) {
    this.name = name;
  }

  public static Log getInstance(Class<?> clazz) {
    return new Log(clazz.getSimpleName());
  }

  /** Logs into <code>&lt;JRebel home&gt;/&lt;product&gt;-plugin.log</code>. */
  public static void init(Product product) {
    File logFile = new File(JRebelCommon.getUserHomeDir(), product.name().toLowerCase(Locale.ENGLISH) + "-plugin.log");
    standaloneInit(logFile, LogLevel.INFO);
  }

  public static synchronized void standaloneInit(File logFile, LogLevel logLevel) {
    try {
      logFile.getAbsoluteFile().getParentFile().mkdirs();
      out = new PrintStream(new FileOutputStream(logFile, true), true, "UTF-8");
      level = logLevel;
    }
    catch (Exception e) {
      System.err.println("Could not open log file " + logFile + ": " + e);
    }
  }

  public boolean isTraceEnabled() {
    return isEnabled(LogLevel.TRACE);
  }

  public boolean isDebugEnabled() {
    return isEnabled(LogLevel.DEBUG);
  }

  public void trace(String message, Object... args) {
    log(LogLevel.TRACE, message, args);
  }

  public void debug(String message, Object... args) {
    log(LogLevel.DEBUG, message, args);
  }

  public void info(String message, Object... args) {
    log(LogLevel.INFO, message, args);
  }

  public void warn(String message, Object... args) {
    log(LogLevel.WARN, message, args);
  }

  public void error(String message, Object... args) {
    log(LogLevel.ERROR, message, args);
  }

  public void error(Throwable t) {
    log(LogLevel.ERROR, String.valueOf(t), t);
  }

  private boolean isEnabled(LogLevel l) {
    return l.compareTo(level) >= 0;
  }

  private void log(LogLevel l, String message, Object... args) {
    if (!isEnabled(l)) {
      return;
    }
    StringBuilder sb = new StringBuilder();
    int argIndex = 0;
    int from = 0;
    String msg = String.valueOf(message);
    for (int i = msg.indexOf("{}"); i >= 0 && argIndex < args.length; i = msg.indexOf("{}", from)) {
      sb.append(msg, from, i).append(args[argIndex++]);
      from = i + 2;
    }
    sb.append(msg.substring(from));
    Throwable t = argIndex < args.length && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
    String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
    PrintStream ps = out;
    synchronized (ps) {
      ps.println(time + " " + l + " [" + Thread.currentThread().getName() + "] " + name + " - " + sb);
      if (t != null) {
        t.printStackTrace(ps);
      }
    }
  }
}
