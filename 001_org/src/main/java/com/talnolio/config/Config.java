package com.talnolio.config;

import com.talnolio.config.gui.activation.JRebelClient;
import com.talnolio.config.gui.activation.StandaloneJRebelClientAdapter;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.SwingUtilities;

import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.ide.common.ui.activation.IDEContextType;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelActivationDialog;
import org.zeroturnaround.jrebel.ide.common.ui.licenseinfo.LicenseDataPanel;

/**
 * The standalone activation tool: activates JRebel for the agent jar given as the argument (by default the
 * <code>jrebel.jar</code> beside the tool, as its log) and shows the licence.
 */
public class Config {

  /** The client of the agent jar, read by {@link StandaloneJRebelClientAdapter}. */
  public static JRebelClient jrebelClient;

  public static void main(String[] args) throws Exception {
    StandaloneJRebelClientAdapter.init();
    File tool = new File(Config.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    final File jar = args.length > 0 ? new File(args[0]) : new File(tool.isDirectory() ? tool : tool.getParentFile(), "jrebel.jar");
    jrebelClient = new JRebelClient(jar);
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        final LicenseDataPanel licenseInfo = new LicenseDataPanel();
        JRebelActivationDialog dialog = new JRebelActivationDialog(null, jrebelClient.getLicensing(), IDEContextType.STANDALONE, jar, licenseInfo);
        licenseInfo.setController(dialog);
        licenseInfo.refresh();
        JRebelLicensing.addActivationFinishedListener(new JRebelLicensing.ActivationFinishedListener() {
          public void onActivationFinished(LicensingStatus status) {
            licenseInfo.refresh();
          }
        });
        dialog.addWindowListener(new WindowAdapter() {
          @Override
          public void windowClosed(WindowEvent e) {
            System.exit(0);
          }
        });
        dialog.setVisible(true);
      }
    });
  }
}
