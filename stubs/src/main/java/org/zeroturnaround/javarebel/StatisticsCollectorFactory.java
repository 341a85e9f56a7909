/*
 * STAND-IN (stubs/) for the JRebel agent runtime: hands out the agent's one statistics collector.
 */
package org.zeroturnaround.javarebel;

public class StatisticsCollectorFactory {

  private static final StatisticsCollector instance = new StatisticsCollector();

  public static StatisticsCollector getInstance() {
    return instance;
  }
}
