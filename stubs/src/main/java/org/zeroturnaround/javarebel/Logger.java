/*
 * STAND-IN (stubs/): the JRebel agent's logger, plainly on stderr. Detailed messages (log, stop
 * watches) are printed only when the system property rebel.log is true.
 */
package org.zeroturnaround.javarebel;

public class Logger {

  private final String name;

  Logger(String name) {
    this.name = name;
  }

  public boolean isEnabled() {
    return Boolean.getBoolean("rebel.log");
  }

  public void log(String message) {
    if (isEnabled()) {
      System.err.println("[" + name + "] " + message);
    }
  }

  public void info(String message) {
    System.err.println("JRebel: " + message);
  }

  public void echoPrefix(String message) {
    System.err.println("JRebel: " + message);
  }

  public void error(Throwable t) {
    System.err.println("JRebel-ERROR [" + name + "]");
    t.printStackTrace();
  }

  /** @return a watch that logs the time taken when stopped, or null while logging is off */
  public StopWatch createStopWatch(String operation) {
    return isEnabled() ? new StopWatch(this, operation) : null;
  }
}
