/*
 * STAND-IN (stubs/) for the JRebel agent runtime: hands out its reloader.
 */
package org.zeroturnaround.javarebel;

public class ReloaderFactory {

  private static final Reloader instance = new Reloader();

  public static Reloader getInstance() {
    return instance;
  }
}
