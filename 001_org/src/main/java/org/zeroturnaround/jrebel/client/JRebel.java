package org.zeroturnaround.jrebel.client;

import com.talnolio.jrebel.conf.bus.plugin.PluginCache;
import com.talnolio.jrebel.conf.bus.plugin.PluginInfo;
import com.talnolio.jrebel.conf.bus.plugin.PluginUtil;

import java.io.File;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.common.Version;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.store.IArgStore;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.common.jvm.JavaVM2;
import org.zeroturnaround.jrebel.client.args.RebelArgs;
import org.zeroturnaround.jrebel.client.args.RebelArgsBuilder;
import org.zeroturnaround.jrebel.client.bootstrap.JRebelBootstrapUtil;
import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensingCLI;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;

/**
 * This class represents a concrete JRebel implementation.
 */
public class JRebel {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(JRebel.class);

  protected static final String BOOTSTRAP_CACHE_DIR = "bootcache";

  private final JRebelJar jrebelJar;

  private Boolean griffin = null;

  private Version version = null;

  public JRebel(File jarFile) {
    jrebelJar = new JRebelJar(jarFile);
  }

  /**
   * @return jar file of this JRebel implementation.
   */
  public File getJarFile() {
    return jrebelJar.getFile();
  }

  /**
   * @return Whether this JRebel implementation is a JRebel Embedded core.
   */
  public boolean isEmbedded() {
    return false;
  }

  /**
   * @return Whether this JRebel implementation is a JRebel Griffin core.
   */
  public synchronized boolean isGriffin() {
    if (griffin == null) {
      griffin = "Griffin".equals(jrebelJar.getJRebelImplementation());
    }
    return griffin;
  }

  /**
   * @param osArch architecture indicator string from properties
   * @return Whether this JRebel implementation contains a native agent for the given architecture.
   */
  public boolean hasNativeAgentFor(String osArch) {
    File libFolder = getNativeAgentFolder();
    boolean vm64bit = EnvironmentUtil.is64Bit(osArch);
    boolean libFolderExists = libFolder.exists();
    boolean agentLibForOsFound;
    if (libFolderExists) {
      agentLibForOsFound = new JRebelNativeAgent(libFolder).agentLibForCurrentOS(vm64bit).isDefined();
    } else {
      agentLibForOsFound = false;
    }
    log.debug("check DLL for OS with hasNativeAgentFor(" + osArch + "): vm64bit=" + vm64bit + ", hasLibFolder[" + libFolder.getAbsolutePath() + "]=" + libFolderExists + ", hasDLLForOS=" + agentLibForOsFound);
    return agentLibForOsFound;

  }

  /**
   * @return this JRebel implementation's native agent. Will never be <code>null</code>.
   */
  public JRebelNativeAgent getNativeAgent() {
    return new JRebelNativeAgent(getNativeAgentFolder());
  }

  private File getNativeAgentFolder() {
    File libFolder = jrebelJar.getFile().getParentFile();
    if (!"lib".equals(libFolder.getName())) {
      libFolder = new File(libFolder, "lib");
    }
    return libFolder;
  }

  /**
   * @param vm the jvm to check
   * @return whether this JRebel implementation supports the given jvm.
   */
  public boolean supports(JavaVM vm) {
    return isGriffin() ? vm.isJava6OrLater() : true;
  }

  /**
   * @param vm the jvm to check
   * @return whether this JRebel implementation needs Bootstrap with the given jvm.
   */
  public boolean needsBootstrapWith(JavaVM vm) {
    return isGriffin() ? !useNativeAgent() : vm.needsRebelBootstrap();
  }

  /**
   * @return the folder where JRebel datafiles should be copied by Bootstrap or during Activation.
   */
  public File getJRebelJarCopyDir() {
    return JRebelCommon.getUserHomeDir();
  }

  /**
   * @return the folder where JRebel Bootstrap datafiles should be cached.
   */
  public File getBootstrapCacheDir() {
    return new File(JRebelCommon.getUserHomeDir(), BOOTSTRAP_CACHE_DIR);
  }

  /**
   * @return instance of {@link JRebelLicensing}.
   */
  public JRebelLicensing getLicensing() {
    try {
      return new JRebelLicensingCLI();
    } catch (RuntimeException e) {
      log.error(e);
      throw e;
    }
  }

  /**
   * @return instance of {@link JRebelCoreInterface} for the given java executable and this jar
   */
  public JRebelCoreInterface getCoreInterface(String pathToJava) {
    return new JRebelCoreInterface(pathToJava, getJarFile().getAbsolutePath());
  }

  /**
   * @param jvm JavaVM to bootstrap
   * @param monitor Progress Monitor
   * @return Jar-file containing bootstrap classes for given jvm.
   */
  public File getBootstrapJarFile(JavaVM jvm, ProgressMonitor monitor) throws Exception {
    return new File(JRebelBootstrapUtil.getBootstrapPath(this, jvm, monitor));
  }

  /**
   * @return implemented/bundled plugin infos
   */
  public Collection<PluginInfo> getPluginInfos() {
    Collection<PluginInfo> pluginInfos = PluginCache.loadAllInfos(getJarFile());
    if (pluginInfos == null) {
      pluginInfos = PluginUtil.readAllInfos(getJarFile());
    }
    return pluginInfos;
  }

  /**
   * @return numeric version
   */
  @NotNull
  public Version getVersion() {
    if (version == null) {
      version = jrebelJar.getVersion();
    }
    return version;
  }

  /**
   * @return title and version.
   */
  public String getImplementationVersion() {
    return jrebelJar.getImplementationTitle() + "-" + jrebelJar.getImplementationVersionString() + (isGriffin() ? "-griffin" : "");
  }

  /**
   * @return version string
   */
  public String getVersionString() {
    return jrebelJar.getVersionString();
  }

  /**
   * @return full version string
   */
  public String getFullVersionString() {
    return jrebelJar.getFullVersionString();
  }

  /**
   * @return whether -javaagent needs -noverify.
   */
  public boolean needsNoVerifyWithJavaagent() {
    return isGriffin() ? false : getVersion().getMajor() < 4L;
  }

  /**
   * @return whether it supports the statistics option.
   */
  public boolean hasStatisticsOption() {
    return new Version(5, 0, 1, null).compareTo(getVersion()) <= 0;
  }

  /**
   * @return Whether this JRebel implementation has activation API.
   */
  public boolean hasActivationAPI() {
    return new Version(5, 1, 4, null).compareTo(getVersion()) <= 0;
  }

  /**
   * Calculates the installation arguments for the given JVM. This involves calling undo installation arguments as well.<br>
   * This method will call {@link ProgressMonitor#done()} when done or if an error is thrown.
   * 
   * @param vm JavaVM
   * @param monitor ProgressMonitor passed on to bootstrap creation.
   * @return list of ArgChanges
   * @throws Exception if argument calculation fails for any reason.
   */
  protected ArgChanges getInstallationArgs(JavaVM vm, ProgressMonitor monitor) throws Exception {
    try {
      JRebelConfiguration config = JRebelConfiguration.getDefault();

      RebelArgsBuilder args = new RebelArgsBuilder(this);
      if (isGriffin()) {
        boolean una = useNativeAgent();
        boolean jvm2 = vm instanceof JavaVM2;
        boolean usingNativeAgent = una && jvm2;
        log.debug("UsingNativeAgent (1st): " + usingNativeAgent + ", useNativeAgent()=" + una + ", JavaVM2=" + jvm2);
        if (usingNativeAgent) {
          String osArch = (String) ((JavaVM2) vm).getVersionProperties().get("os.arch");
          log.debug("UsingNativeAgent (2st): osArch=" + osArch);
          boolean hasForOs;
          if (osArch == null) {
            hasForOs = false;
          } else {
            hasForOs = hasNativeAgentFor(osArch);
          }
          log.debug("UsingNativeAgent (3st): hasNativeAgentForOS=" + hasForOs);
          if (hasForOs) {
            args.nativeAgent(EnvironmentUtil.is64Bit(osArch));
          } else {
            usingNativeAgent = false;
          }
        }

        log.info("UsingNativeAgent: " + usingNativeAgent);
        if (!usingNativeAgent) {
          args.bootClasspathWithoutAgentJar(getBootstrapJarFile(vm, monitor));
          args.javaagent();
        }
      } else {
        if (vm.needsRebelBootstrap()) {
          args.bootClasspathWithAgentJar(getBootstrapJarFile(vm, monitor));
          args.noverify();
        } else {
          args.javaagent();
          args.optNoverify();
        }
      }

      args.proxySettings(config);

      // ensure that all the rebel args are unset before adding new args
      args.changes.merge(getUndoInstallationArgs());
      return args.changes;
    } finally {
      monitor.done();
    }
  }

  /**
   * @return list of args to unset JRebel.
   */
  protected ArgChanges getUndoInstallationArgs() {
    ArgChanges changes = new ArgChanges();

    File dummyFile = new File(".");
    changes.remove(RebelArgs.agent(dummyFile));
    changes.remove(RebelArgs.nativeAgent(dummyFile));
    changes.remove(RebelArgs.bootClasspath());
    changes.remove(RebelArgs.NOVERIFY);
    changes.remove(RebelArgs.SHARECLASSES_NONE);
    changes.remove(RebelArgs.rebelMetadataPath(dummyFile));

    JRebelConfiguration config = JRebelConfiguration.getDefault();
    changes.remove(RebelArgs.configFile(config));
    changes.remove(RebelArgs.logFile(config));
    changes.remove(RebelArgs.notificationUrl(""));

    return changes;
  }

  /**
   * Checks if JRebel is already enabled in the given argument store.
   */
  public boolean isEnabledIn(IArgStore argStore) {
    File dummyFile = new File(".");
    return argStore.contains(RebelArgs.agent(dummyFile)) || argStore.contains(RebelArgs.bootClasspath()) || argStore.contains(RebelArgs.nativeAgent(dummyFile));
  }

  private boolean useNativeAgent() {
    log.debug("os.name is " + System.getProperty("os.name"));
    return EnvironmentUtil.isLinux() || EnvironmentUtil.isMac() || EnvironmentUtil.isWindows();
  }
}
