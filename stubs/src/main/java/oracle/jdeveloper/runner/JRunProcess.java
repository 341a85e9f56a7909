/*
 * STAND-IN (stubs/): JDeveloper's run process: its starter, and whether it is still to start or already running.
 */
package oracle.jdeveloper.runner;

public class JRunProcess {

  private final JStarter starter;
  private final boolean running;

  public JRunProcess(JStarter starter, boolean running) {
    this.starter = starter;
    this.running = running;
  }

  public JStarter getStarter() {
    return starter;
  }

  public boolean canStart() {
    return !running;
  }

  public boolean canTerminate() {
    return running;
  }
}
