/*
 * STAND-IN (stubs/): part of the JRebel agent runtime that integrations run inside. Not the agent:
 * only what the project's integration utilities call.
 */
package org.zeroturnaround.javarebel;

public class LoggerFactory {

  public static Logger getLogger(String name) {
    return new Logger(name);
  }
}
