package org.zeroturnaround.jrebel.ide.common.nps;

import static org.junit.Assert.*;

import com.talnolio.jrebel.ide.common.CoreType;
import com.talnolio.jrebel.ide.common.IDEType;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

import org.apache.commons.codec.binary.Base64;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.TestClientAdapter;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.Watcher;

/** NPS survey: scheduling behind the licence gate, the rating dialogs, the submitted score. */
public class IdeNPSShowerTest {

  private static final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();
  private static volatile int score = 8;

  @BeforeClass
  public static void licensing() throws Exception {
    File home = Files.createTempDirectory("jrebel-home").toFile();
    System.setProperty("rebel.base", home.getPath());
    TestClientAdapter.install();
    File jar = new File(home, "jrebel.jar");
    new JarOutputStream(Files.newOutputStream(jar.toPath()), new Manifest()).close();
    final JRebelLicensing licensing = new JRebel(jar).getLicensing();
    Watcher.init(() -> licensing);
  }

  static class Controller implements IdeNPSShower.Controller {
    public String getPluginVersion() { return "2024.1.0"; }
    public int getActiveRemoteServerCount() { return 0; }
    public IDEType getIDEType() { return IDEType.INTELLIJ; }
    public CoreType getCoreType() { return CoreType.JREBEL6; }
    public boolean canShow() { return true; }
    public void doShow(NPSListener listener) {
      calls.add("doShow");
      listener.onShow();
      listener.onSelected(score);
    }
  }

  @Test
  public void shownOnlyPastTheLicenceGateAndScoreIsSent() throws Exception {
    IdeNPSShower.init(0, new Controller());
    assertNotNull(IdeNPSShower.getInstance());
    assertNull("no valid licence: not scheduled", calls.poll(1, TimeUnit.SECONDS));

    // what NPSStartup does once its gates allow
    IdeNPSShower.getInstance().showNotification(10);
    assertEquals("doShow", calls.poll(5, TimeUnit.SECONDS));
    Thread.sleep(200);
    String url = TestClientAdapter.lastOpenedUrl;
    assertTrue(url, url.startsWith("https://api.talnolio.com/event/nps/intellij"));
    String payload = new String(Base64.decodeBase64(url.substring(url.indexOf("?payload=") + 9)), StandardCharsets.UTF_8);
    assertTrue(payload, payload.contains("\"score\":8"));
  }

  private static List<Component> all(Container container, List<Component> found) {
    for (Component c : container.getComponents()) {
      found.add(c);
      if (c instanceof Container) {
        all((Container) c, found);
      }
    }
    return found;
  }

  /** Picks the rating and clicks "Send feedback"; answers the dialog's rating. */
  private static int rate(JDialog dialog, int rating) {
    dialog.setVisible(true);
    List<Component> components = all(dialog.getContentPane(), new ArrayList<Component>());
    for (Component c : components) {
      if (c instanceof JRadioButton && ((JRadioButton) c).getText().equals(String.valueOf(rating))) {
        ((JRadioButton) c).doClick();
      }
    }
    for (Component c : components) {
      if (c instanceof JRadioButton) {
        ((JRadioButton) c).getModel().setRollover(true); // the mouse passes over the other scores
      }
    }
    for (Component c : components) {
      if (c instanceof JLabel && "Send feedback".equals(((JLabel) c).getText())) {
        for (MouseListener l : c.getMouseListeners()) {
          l.mouseClicked(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1));
        }
      }
    }
    return dialog instanceof NPSNotification ? ((NPSNotification) dialog).getRating() : ((NPSNotification2) dialog).getRating();
  }

  @Test
  public void dialogsTakeARating() throws Exception {
    Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
    final ImageIcon icon = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
    JFrame frame = new JFrame("IDE");
    frame.setSize(800, 600);
    NPSNotification first = new NPSNotification(frame) {
      public ImageIcon getIconForID(IconID id) { return icon; }
      protected void relocateNotification() { setLocation(400, 400); }
    };
    assertEquals(-1, first.getRating());
    assertEquals(3, rate(first, 3));
    assertFalse(first.isDisplayable());
    NPSNotification2 second = new NPSNotification2(frame) {
      public ImageIcon getIconForID(IconID id) { return icon; }
      protected void relocateNotification() { setLocation(400, 400); }
    };
    assertEquals(10, rate(second, 10));
    frame.dispose();
  }
}
