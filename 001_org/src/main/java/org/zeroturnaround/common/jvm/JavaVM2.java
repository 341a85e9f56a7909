package org.zeroturnaround.common.jvm;

import java.io.File;
import java.util.Properties;

/**
 * A JVM whose system properties are known (e.g. <code>os.arch</code>, to choose a native agent).
 */
public class JavaVM2 extends JavaVM {

  private final Properties versionProperties;

  public JavaVM2(File javaHome, Properties versionProperties) {
    super(javaHome, versionProperties.getProperty("java.version"));
    this.versionProperties = versionProperties;
  }

  public Properties getVersionProperties() {
    return versionProperties;
  }
}
