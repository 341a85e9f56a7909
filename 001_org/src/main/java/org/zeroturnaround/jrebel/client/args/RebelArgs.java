package org.zeroturnaround.jrebel.client.args;

import java.io.File;

import org.zeroturnaround.common.args.Arg;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

/**
 * The JVM arguments that enable JRebel and pass its settings to the agent.
 */
public class RebelArgs {

  private static final String JREBEL_MARK = "jrebel";

  public static final Arg NOVERIFY = new Arg("-noverify", "");

  public static final Arg SHARECLASSES_NONE = new Arg("-Xshareclasses:none", "");

  public static Arg agent(File jar) {
    return new Arg("-javaagent:", jar.getAbsolutePath(), JREBEL_MARK);
  }

  public static Arg nativeAgent(File lib) {
    return new Arg("-agentpath:", lib.getAbsolutePath(), JREBEL_MARK);
  }

  /** @return the kind of the boot class path argument that holds JRebel; its value is empty */
  public static Arg bootClasspath() {
    return new Arg("-Xbootclasspath/p:", "", JREBEL_MARK);
  }

  public static Arg bootClasspath(File bootstrapJar) {
    return new Arg("-Xbootclasspath/p:", bootstrapJar.getAbsolutePath(), JREBEL_MARK);
  }

  public static Arg bootClasspath(File bootstrapJar, File jar) {
    return new Arg("-Xbootclasspath/p:", bootstrapJar.getAbsolutePath() + File.pathSeparator + jar.getAbsolutePath(), JREBEL_MARK);
  }

  public static Arg rebelWorkspacePath(File path) {
    return new Arg("-Drebel.workspace.path=", path.getAbsolutePath());
  }

  public static Arg rebelMetadataPath(File path) {
    return new Arg("-Drebel.metadata.path=", path.getAbsolutePath());
  }

  public static Arg configFile(JRebelConfiguration config) {
    return new Arg("-D" + JRebelConfiguration.REBEL_PROPERTIES + "=", config.getConfigurationFile().getAbsolutePath());
  }

  public static Arg logFile(JRebelConfiguration config) {
    return new Arg("-Drebel.log.file=", config.logFile().getValueOrDefault().getAbsolutePath());
  }

  public static Arg notificationUrl(String url) {
    return new Arg("-D" + JRebelConfiguration.CUSTOM_PROP_REBEL_NOTIFICATION_URL + "=", url);
  }

  public static Arg httpProxyHost(String host) {
    return new Arg("-Dhttp.proxyHost=", host);
  }

  public static Arg httpProxyPort(String port) {
    return new Arg("-Dhttp.proxyPort=", port);
  }

  public static Arg httpNonProxyHosts(String hosts) {
    return new Arg("-Dhttp.nonProxyHosts=", hosts);
  }

  public static Arg socksProxyHost(String host) {
    return new Arg("-DsocksProxyHost=", host);
  }

  public static Arg socksProxyPort(String port) {
    return new Arg("-DsocksProxyPort=", port);
  }
}
