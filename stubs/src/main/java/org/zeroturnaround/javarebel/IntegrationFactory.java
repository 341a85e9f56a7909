/*
 * STAND-IN (stubs/) for the JRebel agent runtime: hands out its integration, an IntegrationStandIn.
 */
package org.zeroturnaround.javarebel;

public class IntegrationFactory {

  private static final Integration instance = new IntegrationStandIn();

  public static Integration getInstance() {
    return instance;
  }
}
