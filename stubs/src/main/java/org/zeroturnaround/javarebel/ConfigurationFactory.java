/*
 * STAND-IN (stubs/) for the JRebel agent runtime: hands out its configuration.
 */
package org.zeroturnaround.javarebel;

public class ConfigurationFactory {

  private static final Configuration instance = new Configuration();

  public static Configuration getInstance() {
    return instance;
  }
}
