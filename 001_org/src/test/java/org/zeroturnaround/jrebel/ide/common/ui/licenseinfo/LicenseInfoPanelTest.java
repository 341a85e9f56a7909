package org.zeroturnaround.jrebel.ide.common.ui.licenseinfo;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import com.talnolio.config.gui.activation.JRebelClient;

import org.junit.BeforeClass;
import org.junit.Test;
import org.zeroturnaround.javarebel.SDKLicenseInfoImpl;
import org.zeroturnaround.jrebel.client.TestClientAdapter;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.ide.common.utils.JHyperLabel;

/** The licence info panel as the standalone tool hosts it (headless). */
public class LicenseInfoPanelTest {

  private static JRebelLicensing licensing;

  @BeforeClass
  public static void start() throws Exception {
    System.setProperty("java.awt.headless", "true");
    System.setProperty("rebel.base", Files.createTempDirectory("jrebel-home").toString());
    TestClientAdapter.install();
    licensing = new JRebelClient(new File("target/oracle.home/jdev/extensions/jr-ide-jdeveloper/jrebel.jar")).getLicensing();
  }

  private static final BlockingQueue<Integer> openedTabs = new LinkedBlockingQueue<Integer>();

  private static LicenseDataPanel show(final LicensingStatus status) throws Exception {
    LicenseDataPanel panel = new LicenseDataPanel();
    panel.setController(new LicenseDataPanelController() {
      public LicensingStatus getLicensingStatusIfAllOk(boolean requestActivationStatus) {
        return status;
      }

      public void doOpenActivationDialog(int tab) {
        openedTabs.add(tab);
      }
    });
    panel.refresh();
    for (int i = 0; i < 100 && (LicenseDataPanel.CURRENT_EXECUTING.get() != null || labels(panel).contains("Acquiring license data...")); i++) {
      Thread.sleep(50);
    }
    SwingUtilities.invokeAndWait(() -> { });
    return panel;
  }

  private static List<String> labels(Container container) {
    List<String> texts = new ArrayList<String>();
    for (Component c : container.getComponents()) {
      if (c instanceof JLabel) {
        texts.add(((JLabel) c).getText());
      } else if (c instanceof Container) {
        texts.addAll(labels((Container) c));
      }
    }
    return texts;
  }

  private static JHyperLabel link(Container container) {
    for (Component c : container.getComponents()) {
      JHyperLabel found = c instanceof JHyperLabel ? (JHyperLabel) c : c instanceof Container ? link((Container) c) : null;
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  @Test
  public void nothingIsAskedBeforeTheControllerIsSet() throws Exception {
    LicenseDataPanel panel = new LicenseDataPanel();
    for (int i = 0; i < 100 && LicenseDataPanel.CURRENT_EXECUTING.get() != null; i++) {
      Thread.sleep(50);
    }
    SwingUtilities.invokeAndWait(() -> { });
    assertEquals("[]", labels(panel).toString());
  }

  @Test
  public void noLicenceAndActivateLinkOpensDialog() throws Exception {
    LicenseDataPanel panel = show(licensing.getLicensingStatus());
    assertTrue(labels(panel).toString(), labels(panel).contains("You do not have a valid license!"));
    JHyperLabel activate = link(panel);
    assertTrue(activate.getText().contains("Activate now"));
    activate.dispatchEvent(new MouseEvent(activate, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
    assertEquals(Integer.valueOf(0), openedTabs.poll(1, TimeUnit.SECONDS));
  }

  @Test
  public void expiredLicenceRows() throws Exception {
    Calendar lastYear = Calendar.getInstance();
    lastYear.add(Calendar.YEAR, -1);
    LicensingStatus expired = new LicensingStatus(new SDKLicenseInfoImpl.Builder().licenseType(132).licenseSource(4)
        .licenseeName("Ann Lee").validUntil(lastYear).build(), "Your JRebel license has expired!");
    List<String> texts = labels(show(expired));
    for (String expected : new String[] { "<html><b>EXPIRED</b></html>", "Enterprise", "License File", "Ann Lee" }) {
      assertTrue(texts.toString(), texts.contains(expected));
    }
    assertTrue(texts.contains("<html><b>Expires: </b></html>"));
    assertTrue(link(show(expired)).getText().contains("Change license"));
  }
}
