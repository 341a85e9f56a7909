package org.zeroturnaround.jrebel.client.args;

import java.io.File;

import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.JRebelNativeAgent;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Utility class to help add JRebel args to the command line.
 */
public class RebelArgsBuilder {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(RebelArgsBuilder.class);

  /** Collected argument changes */
  public final ArgChanges changes = new ArgChanges();

  private final JRebel rebel;

  public RebelArgsBuilder(JRebel rebel) {
    this.rebel = rebel;
  }

  /** Configures java agent to be attached */
  public RebelArgsBuilder javaagent() {
    changes.add(RebelArgs.agent(rebel.getJarFile()));
    return this;
  }

  /** Configures native agent to be attached */
  public RebelArgsBuilder nativeAgent(boolean vm64bit) {
    JRebelNativeAgent nativeAgent = rebel.getNativeAgent();
    Maybe<File> agentLib = nativeAgent.agentLibForCurrentOS(vm64bit);
    if (!agentLib.isDefined()) {
      throw new IllegalStateException("Trying to use native agent without native library present.");
    }
    changes.add(RebelArgs.nativeAgent(agentLib.get()));
    return this;
  }

  /** Adds the bootstrap jar and JRebel's jar file to the boot classpath. */
  public RebelArgsBuilder bootClasspathWithAgentJar(File bootstrapJarPath) {
    changes.add(RebelArgs.bootClasspath(bootstrapJarPath, rebel.getJarFile()));
    return this;
  }

  /** Adds the bootstrap jar to the boot classpath. */
  public RebelArgsBuilder bootClasspathWithoutAgentJar(File bootstrapJarPath) {
    changes.add(RebelArgs.bootClasspath(bootstrapJarPath));
    return this;
  }
  
  /**
   * Sets noverify if JRebel needs it when running with Java agent
   */
  public RebelArgsBuilder optNoverify() {
    if (rebel.needsNoVerifyWithJavaagent()) {
      noverify();
    }
    return this;
  }

  /**
   * Adds the noverify argument (disables bytecode verifier).
   */
  public RebelArgsBuilder noverify() {
    changes.add(RebelArgs.NOVERIFY);
    return this;
  }

  /** Disables class sharing */
  public RebelArgsBuilder shareClassesNone() {
    changes.add(RebelArgs.SHARECLASSES_NONE);
    return this;
  }

  /** Sets the rebel workspace path */
  public RebelArgsBuilder rebelWorkspacePath(File path) {
    changes.add(RebelArgs.rebelWorkspacePath(path));
    return this;
  }

  /** Sets the rebel metadata path */
  public RebelArgsBuilder rebelMetadataPath(File path) {
    changes.add(RebelArgs.rebelMetadataPath(path));
    return this;
  }

  /** Sets config file and log file to use custom JRebelConfiguration */
  public RebelArgsBuilder forceConfig(JRebelConfiguration config) {
    changes.add(RebelArgs.configFile(config));
    changes.add(RebelArgs.logFile(config));
    return this;
  }

  /** Sets the notification URL */
  public RebelArgsBuilder notificationUrl(String url) {
    changes.add(RebelArgs.notificationUrl(url));
    return this;
  }

  /** Sets proxy properties taken from the system properties */
  @Deprecated
  public RebelArgsBuilder proxySettings(JRebelConfiguration config) {
    changes.merge(getProxyArgs());
    return this;
  }
  @Deprecated
  public static ArgChanges getProxyArgs() {
    ArgChanges changes = new ArgChanges();
    try {
      String httpProxyHost = System.getProperty("http.proxyHost");
      String httpProxyPort = System.getProperty("http.proxyPort");
      if (httpProxyHost != null && httpProxyPort != null) {
        changes.add(RebelArgs.httpProxyHost(httpProxyHost));
        changes.add(RebelArgs.httpProxyPort(httpProxyPort));
      }
      String httpNonProxyHosts = System.getProperty("http.nonProxyHosts");
      if (httpNonProxyHosts != null) {
        changes.add(RebelArgs.httpNonProxyHosts(httpNonProxyHosts));
      }
      String socksProxyHost = System.getProperty("socksProxyHost");
      String socksProxyPort = System.getProperty("socksProxyPort");
      if (socksProxyHost != null && socksProxyPort != null) {
        changes.add(RebelArgs.socksProxyHost(socksProxyHost));
        changes.add(RebelArgs.socksProxyPort(socksProxyPort));
      }
     
    }
    catch (Exception e) {
      log.error(e);
    }
    return changes;
  }
}
