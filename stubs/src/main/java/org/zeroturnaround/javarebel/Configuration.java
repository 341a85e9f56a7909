/*
 * STAND-IN (stubs/) for the JRebel agent runtime's configuration: only the check interval, the
 * milliseconds between two checks for changed files, from the system property rebel.check_interval
 * (default 1000).
 */
package org.zeroturnaround.javarebel;

public class Configuration {

  public int getCheckInterval() {
    return Integer.getInteger("rebel.check_interval", 1000);
  }
}
