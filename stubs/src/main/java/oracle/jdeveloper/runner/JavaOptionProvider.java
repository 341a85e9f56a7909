/*
 * STAND-IN (stubs/): JDeveloper's hook that adds Java options to a run.
 */
package oracle.jdeveloper.runner;

public abstract class JavaOptionProvider {

  public abstract String[] getJavaOptions(JRunProcess process);
}
