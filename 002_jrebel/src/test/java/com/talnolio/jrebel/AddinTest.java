package com.talnolio.jrebel;

import static org.junit.Assert.*;

import com.talnolio.jrebel.config.EnableDisableJrebelController;
import com.talnolio.jrebel.config.RebelIdePreferences;
import com.talnolio.jrebel.config.spi.JDeveloperClientAdapter;
import com.talnolio.jrebel.config.util.ConfigurationUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.Action;

import oracle.ide.Context;
import oracle.ide.controller.IdeAction;
import oracle.jdeveloper.runner.JRunProcess;
import oracle.jdeveloper.runner.JStarter;
import oracle.jdeveloper.server.lifecycle.ide.WlsStarter;

import org.junit.BeforeClass;
import org.junit.Test;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/** Start-up, the toolbar toggle and the JRebel options of a run, as JDeveloper calls the add-in. */
public class AddinTest {

  private static final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private static final String JAR = System.getProperty("oracle.home") + "/jdev/extensions/jr-ide-jdeveloper/jrebel.jar";
  private static final IdeAction toggle = new IdeAction("Enable JRebel", null, null);

  @BeforeClass
  public static void startUp() {
    System.setOut(new PrintStream(out, true));
    new RebelAddin().initialize();
  }

  private static void setToggle(boolean on) {
    toggle.putValue(Action.SELECTED_KEY, on);
    assertFalse(new EnableDisableJrebelController().handleEvent(toggle, new Context()));
  }

  private static List<String> options(JRunProcess process) {
    return JStarter.getJavaOptions(process);
  }

  @Test
  public void startUpWithoutLicenceShowsBalloon() {
    assertTrue(JRebelClientAdapter.getInstance() instanceof JDeveloperClientAdapter);
    assertTrue(out.toString(), out.toString().contains("Balloon: JRebel: no valid license"));
  }

  @Test
  public void toggleSwitchesJRebelAndItsLabel() {
    setToggle(true);
    assertTrue(EnableDisableJrebelController.isJrebelEnabled());
    assertEquals("Disable JRebel", toggle.getValue(Action.NAME));
    setToggle(false);
    assertFalse(EnableDisableJrebelController.isJrebelEnabled());
    assertEquals("Enable JRebel", toggle.getValue(Action.NAME));
    assertEquals(Collections.emptyList(), options(new JRunProcess(new JStarter(), false)));
  }

  @Test
  public void runWithJRebelGetsAgentAndIdeOptions() {
    setToggle(true);
    assertEquals(Arrays.asList("-javaagent:" + JAR, "-Drebel.debugger_integration=true", "-Drebel.env.ide=jdeveloper",
        "-Drebel.env.ide.product=oracle.jdeveloper", "-Drebel.env.ide.version=12.2.1.4.0", "-Drebel.env.ide.plugin.version=null"),
        options(new JRunProcess(new JStarter(), false)));
  }

  @Test
  public void weblogicGetsOptionsOnlyWhileStarting() {
    setToggle(true);
    assertEquals("-javaagent:" + JAR, options(new JRunProcess(new WlsStarter(), false)).get(0));
    assertEquals(Collections.emptyList(), options(new JRunProcess(new WlsStarter(), true)));
  }

  @Test
  public void embeddedOrCustomJarAndMissingJar() throws Exception {
    RebelIdePreferences prefs = ConfigurationUtil.getRebelIdePreferences();
    prefs.setUseEmbeddedJrebel(false);
    try {
      prefs.setJrebelJarPath(" ");
      assertNull(ConfigurationUtil.getConfiguredJrebelJarPath(prefs));
      prefs.setJrebelJarPath("/opt/jrebel/jrebel.jar");
      assertEquals("/opt/jrebel/jrebel.jar", ConfigurationUtil.getConfiguredJrebelJarPath(prefs));
    }
    finally {
      prefs.setUseEmbeddedJrebel(true);
    }
    assertEquals(JAR, ConfigurationUtil.getConfiguredJrebelJarPath(prefs));
    assertEquals(new File(JAR), ConfigurationUtil.getJrebelJar());

    String home = System.getProperty("oracle.home");
    System.setProperty("oracle.home", home + "/missing");
    try {
      ConfigurationUtil.getJrebelJar();
      fail();
    }
    catch (FileNotFoundException e) {
      assertTrue(e.getMessage().startsWith("Embedded jrebel.jar file does not exist"));
    }
    finally {
      System.setProperty("oracle.home", home);
    }
  }
}
