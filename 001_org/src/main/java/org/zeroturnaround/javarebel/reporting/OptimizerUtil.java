package org.zeroturnaround.javarebel.reporting;

/**
 * Versions of the JRebel Optimizer tools, which their IDE passes to JRebel as system properties.
 * null: the tool is not installed.
 */
public class OptimizerUtil {

  public static String getEclipseOptimizerVersion() {
    return System.getProperty("rebel.optimizer.eclipse.version");
  }

  public static String getIntellijOptimizerVersion() {
    return System.getProperty("rebel.optimizer.intellij.version");
  }
}
