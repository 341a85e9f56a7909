/*
 * STAND-IN (stubs/): the JRebel agent's stop watch; logs the time taken through its Logger.
 */
package org.zeroturnaround.javarebel;

public class StopWatch {

  private final Logger logger;
  private final String operation;
  private final long start = System.nanoTime();

  StopWatch(Logger logger, String operation) {
    this.logger = logger;
    this.operation = operation;
  }

  public void stop() {
    logger.log(operation + " took " + (System.nanoTime() - start) / 1000000 + " ms");
  }
}
