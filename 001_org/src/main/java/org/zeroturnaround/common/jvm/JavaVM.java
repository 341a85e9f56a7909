package org.zeroturnaround.common.jvm;

import java.io.File;

/**
 * A JVM that a program is launched with, known by its home folder and its <code>java.version</code>.
 */
public class JavaVM {

  private final File javaHome;
  private final String version;

  public JavaVM(File javaHome, String version) {
    this.javaHome = javaHome;
    this.version = version;
  }

  public File getJavaHome() {
    return javaHome;
  }

  public String getVersion() {
    return version;
  }

  public boolean isJava6OrLater() {
    return getFeatureVersion() >= 6;
  }

  /** JVMs before Java 5 have no <code>-javaagent</code>: JRebel is put on their boot class path instead. */
  public boolean needsRebelBootstrap() {
    return getFeatureVersion() < 5;
  }

  /** @return 4 for "1.4.2", 8 for "1.8.0_40", 17 for "17.0.2" */
  private int getFeatureVersion() {
    String[] parts = version.split("[._-]");
    int first = Integer.parseInt(parts[0]);
    return first == 1 && parts.length > 1 ? Integer.parseInt(parts[1]) : first;
  }
}
