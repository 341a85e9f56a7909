package com.talnolio.jrebel.config.ui;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import com.talnolio.jrebel.config.RebelIdePreferences;
import com.talnolio.jrebel.config.spi.JDeveloperClientAdapter;
import com.talnolio.jrebel.config.util.ConfigurationUtil;
import com.talnolio.jrebel.xml.RebelXmlGenerationException;
import com.talnolio.jrebel.xml.RebelXmlGenerator;
import com.talnolio.stubs.StubServer;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

import oracle.ide.Ide;
import oracle.ide.config.Preferences;
import oracle.ide.model.Project;
import oracle.ide.panels.TraversableContext;

import org.junit.BeforeClass;
import org.junit.Test;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

/** The preferences, activation and project pages, as JDeveloper enters and leaves them. */
public class PagesTest {

  private static final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private static final TraversableContext prefs = new TraversableContext(Preferences.getPreferences());

  @BeforeClass
  public static void startUp() {
    System.setOut(new PrintStream(out, true));
    JDeveloperClientAdapter.init();
  }

  @SuppressWarnings("unchecked")
  private static <T> T field(Object panel, String name) throws Exception {
    Field f = panel.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return (T) f.get(panel);
  }

  private static AbstractButton button(Container c, String text) {
    for (Component child : c.getComponents()) {
      if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
        return (AbstractButton) child;
      }
      AbstractButton found = child instanceof Container ? button((Container) child, text) : null;
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  private static Properties jrebelProperties() throws Exception {
    Properties props = new Properties();
    try (InputStream in = new FileInputStream(JRebelConfiguration.getDefault().getConfigurationFile())) {
      props.load(in);
    }
    return props;
  }

  @Test
  public void preferencesPageKeepsSettings() throws Exception {
    RebelIdePreferencesPanel page = new RebelIdePreferencesPanel();
    page.onEntry(prefs);
    button(page, "Trace").setSelected(true);
    button(page, "Performance logging").setSelected(true);
    button(page, "Log to the console").setSelected(false);
    button(page, "Use the embedded JRebel").setSelected(false);
    button(page, "Enable the JRebel debugger integration").setSelected(false);
    this.<JTextComponent>field(page, "jrebelJarPath").setText(" /opt/jrebel/jrebel.jar ");
    this.<JTextComponent>field(page, "logFilePath").setText("");
    page.onExit(prefs);

    Properties props = jrebelProperties();
    assertEquals("trace", props.getProperty("rebel.log"));
    assertEquals("true", props.getProperty("rebel.log.perf"));
    assertEquals("false", props.getProperty("rebel.log.stdout"));
    assertEquals(JRebelConfiguration.getDefaultLogFile().getPath(), props.getProperty("rebel.log.file"));
    RebelIdePreferences ide = ConfigurationUtil.getRebelIdePreferences();
    assertEquals("/opt/jrebel/jrebel.jar", ide.getJrebelJarPath());
    assertFalse(ide.isUseEmbeddedJrebel());
    assertFalse(ide.isEnableDebuggerSupport());

    page = new RebelIdePreferencesPanel();
    page.onEntry(prefs);
    assertTrue(button(page, "Trace").isSelected());
    assertFalse(button(page, "Log to the console").isSelected());
    assertFalse(button(page, "Use the embedded JRebel").isSelected());
    assertEquals(JRebelConfiguration.getDefaultLogFile().getAbsolutePath(), this.<JTextComponent>field(page, "logFilePath").getText());
  }

  @Test
  public void activationPageIsRefusedInItsOrder() throws Exception {
    HttpServer server = StubServer.start(0);
    try {
      RebelActivationPanel page = new RebelActivationPanel();
      page.onEntry(null);
      assertTrue(this.<JLabel>field(page, "activationStatus").getText().contains("You do not have a valid license!"));
      File licence = new File(System.getProperty("rebel.base"), "unsigned.lic");
      Files.write(licence.toPath(), "licensee=me".getBytes());
      this.<JTextComponent>field(page, "licenseServerUrlField").setText("http://localhost:" + server.getAddress().getPort() + "/licenseserver");
      this.<JTextComponent>field(page, "emailField").setText("me@example.com");
      this.<JTextComponent>field(page, "licensePathField").setText(licence.getPath());
      this.<JTextComponent>field(page, "licenseCodeArea").setText("not-a-key");
      AbstractButton activate = button(page, "Activate");

      activate.doClick();
      assertTrue(out.toString(), out.toString().contains("Balloon: JRebel activation failed The License Server refused"));
      this.<JTextComponent>field(page, "licenseServerUrlField").setText("");
      activate.doClick();
      assertTrue(out.toString().contains("Balloon: JRebel activation failed No valid license found."));
      assertNull(JRebelConfiguration.getDefault().licenseServerUrl().getValue());
      this.<JTextComponent>field(page, "licensePathField").setText("");
      activate.doClick();
      assertTrue(out.toString().contains("Balloon: JRebel activation failed Invalid license key or token."));
      assertNull(JRebelConfiguration.getDefault().licenseFile().getValue());
    }
    finally {
      server.stop(0);
    }
  }

  @Test
  public void projectPageGeneratesRebelXml() throws Exception {
    File dir = Files.createTempDirectory("project").toFile();
    new File(dir, "src").mkdir();
    Project project = new Project(dir);
    Ide.setActiveProject(project);
    RebelProjectPropertiesPanel page = new RebelProjectPropertiesPanel();
    page.onEntry(new TraversableContext(project));
    button(page, "Generate rebel.xml").doClick();
    String xml = new String(Files.readAllBytes(new File(dir, "src/rebel.xml").toPath()));
    assertTrue(xml, xml.contains("<dir name=\"" + new File(dir, "classes").getAbsolutePath() + "\"/>"));
    assertFalse(xml.contains("<web>"));

    new File(dir, "public_html").mkdir();
    RebelXmlGenerator.generateRebelXml(project);
    xml = new String(Files.readAllBytes(new File(dir, "src/rebel.xml").toPath()));
    assertTrue(xml, xml.contains("<link target=\"/\">\n      <dir name=\"" + new File(dir, "public_html").getAbsolutePath()));

    try {
      RebelXmlGenerator.generateRebelXml(new Project(new File(dir, "no-such")));
      fail();
    }
    catch (RebelXmlGenerationException e) {
      assertTrue(e.getMessage().contains("has no source folder"));
    }
  }
}
