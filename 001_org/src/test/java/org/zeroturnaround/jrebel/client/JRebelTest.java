package org.zeroturnaround.jrebel.client;

import static org.junit.Assert.*;

import com.talnolio.config.gui.activation.JRebelClient;
import com.talnolio.jrebel.conf.bus.plugin.PluginInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.zeroturnaround.common.args.store.IArgStore;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.config.LogLevel;

/** Jar info and plug-ins, JVM arguments, jrebel.properties. */
public class JRebelTest {

  private static File dir;

  @BeforeClass
  public static void install() throws Exception {
    dir = Files.createTempDirectory("agents").toFile();
    System.setProperty("rebel.base", dir.getPath());
    TestClientAdapter.install();
  }

  public static class TestPlugin implements Plugin {
    public String getId() { return "test_plugin"; }
    public String getName() { return "Test"; }
    public String getDescription() { return null; }
    public String getAuthor() { return null; }
    public String getWebsite() { return null; }
    public String getSupportedVersions() { return null; }
    public String getTestedVersions() { return null; }
  }

  static File jar(String name, Manifest mf, Object... entries) throws Exception {
    mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    File file = new File(dir, name);
    try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(file.toPath()), mf)) {
      for (int i = 0; i < entries.length; i += 2) {
        out.putNextEntry(new ZipEntry((String) entries[i]));
        out.write((byte[]) entries[i + 1]);
      }
    }
    return file;
  }

  static File agentJar(String name, String version, String implementation, Object... entries) throws Exception {
    Manifest mf = new Manifest();
    mf.getMainAttributes().putValue("Implementation-Title", "JRebel");
    mf.getMainAttributes().putValue("Implementation-Version", version);
    if (implementation != null) {
      mf.getMainAttributes().putValue("JRebel-Implementation", implementation);
    }
    return jar(name, mf, entries);
  }

  @Test
  public void jarInfoAndPlugins() throws Exception {
    Manifest pluginMf = new Manifest();
    pluginMf.getMainAttributes().putValue("JavaRebel-Plugin", TestPlugin.class.getName());
    String classFile = TestPlugin.class.getName().replace('.', '/') + ".class";
    File plugin = jar("plugin.jar", pluginMf, classFile, IOUtils.toByteArray(TestPlugin.class.getClassLoader().getResource(classFile)));
    File agent = agentJar("jrebel.jar", "6.0.0-M1", "Griffin", "plugins/plugin.properties", "test_plugin=true core framework".getBytes(),
        "plugins/test-plugin.jar", Files.readAllBytes(plugin.toPath()));

    JRebel jrebel = new JRebelClient(agent);
    assertEquals("6.0.0", jrebel.getVersionString());
    assertEquals("6.0.0-M1", jrebel.getFullVersionString());
    assertTrue(jrebel.isGriffin());
    Collection<PluginInfo> plugins = jrebel.getPluginInfos();
    assertEquals(1, plugins.size());
    PluginInfo info = plugins.iterator().next();
    assertEquals("test_plugin", info.getId());
    assertTrue(info.isEnabledByDefault());

    // the activation API came with 5.1.4
    assertTrue(new JRebel(agentJar("j514.jar", "5.1.4", null)).hasActivationAPI());
    try {
      new JRebelClient(agentJar("j513.jar", "5.1.3", null));
      fail();
    }
    catch (IllegalArgumentException expected) {
    }
  }

  @Test
  public void installationArgs() throws Exception {
    List<String> cmd = Arrays.asList("-Xmx1g", "-javaagent:/old/jrebel.jar", "-javaagent:/other/agent.jar", "-noverify");
    JavaVM java8 = new JavaVM(new File("/jdk8"), "1.8.0_40");
    final boolean[] done = new boolean[1];

    // legacy core on a JVM with javaagent: the old JRebel arguments give way to the new agent
    JRebel legacy = new JRebel(agentJar("jrebel-legacy.jar", "5.6.3", null));
    List<String> args = legacy.getInstallationArgs(java8, () -> done[0] = true).applyTo(cmd);
    assertTrue(done[0]);
    assertEquals(Arrays.asList("-Xmx1g", "-javaagent:/other/agent.jar", "-javaagent:" + legacy.getJarFile().getAbsolutePath()), args);
    assertTrue(legacy.isEnabledIn(new IArgStore.ListArgStore(args)));
    List<String> undone = legacy.getUndoInstallationArgs().applyTo(args);
    assertEquals(Arrays.asList("-Xmx1g", "-javaagent:/other/agent.jar"), undone);
    assertFalse(legacy.isEnabledIn(new IArgStore.ListArgStore(undone)));

    // legacy core on Java 1.4: bootstrap jar and agent on the boot class path
    args = legacy.getInstallationArgs(new JavaVM(new File("/jdk14"), "1.4.2"), () -> {}).applyTo(Arrays.<String>asList());
    assertEquals(2, args.size());
    assertTrue(args.get(0).startsWith("-Xbootclasspath/p:" + legacy.getBootstrapCacheDir().getAbsolutePath()));
    assertTrue(args.get(0).endsWith(File.pathSeparator + legacy.getJarFile().getAbsolutePath()));
    assertEquals("-noverify", args.get(1));

    // Griffin core without a native agent: bootstrap jar on the boot class path, agent as javaagent
    JRebel griffin = new JRebel(agentJar("jrebel-griffin.jar", "6.0.0", "Griffin"));
    args = griffin.getInstallationArgs(java8, () -> {}).applyTo(Arrays.<String>asList());
    File bootstrap = new File(args.get(0).substring("-Xbootclasspath/p:".length()));
    assertTrue(bootstrap.isFile());
    assertEquals("-javaagent:" + griffin.getJarFile().getAbsolutePath(), args.get(1));
  }

  @Test
  public void configuration() throws Exception {
    JRebelConfiguration conf = JRebelConfiguration.getDefault();
    File file = conf.getConfigurationFile();
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), "rebel.log=trace\nrebel.license.url=http://ls\nmy.key=1\nrebel.ide.search_for_webinf=true\n".getBytes());
    conf.reinit(null);
    assertEquals(LogLevel.TRACE, conf.logLevel().getValue());
    assertEquals("http://ls", conf.licenseServerUrl().getValue());
    assertEquals("1", conf.getCustomProperty("my.key"));
    assertTrue(conf.searchForWebInf().getValueOrDefault());
    assertEquals(Integer.valueOf(7), conf.offlineLeaseDuration().getValueOrDefault());

    // another program changes the file; a change here is saved at once and merged with it
    Files.write(file.toPath(), "rebel.log=trace\nrebel.license.url=http://ls\nmy.key=1\nother.key=2\n".getBytes());
    conf.logLevel().setValue(LogLevel.OFF);
    conf.searchForWebInf().setValue(false);
    Properties saved = new Properties();
    saved.load(Files.newInputStream(file.toPath()));
    assertEquals("off", saved.getProperty("rebel.log"));
    assertEquals("2", saved.getProperty("other.key"));
    assertEquals("false", saved.getProperty("rebel.ide.search_for_webinf"));
    assertEquals("0", saved.getProperty("rebel.preferred.license"));
    assertTrue(saved.getProperty("rebel.log.file").endsWith("jrebel.log"));

    // a key removed here is removed from the file
    conf.removeCustomProperty("my.key");
    saved.clear();
    saved.load(Files.newInputStream(file.toPath()));
    assertNull(saved.getProperty("my.key"));
    assertEquals("2", saved.getProperty("other.key"));
    file.delete();
    conf.reinit(null);
  }
}
