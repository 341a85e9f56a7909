package org.zeroturnaround.jrebel.ide.common.ui.offline;

import java.awt.FlowLayout;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.ide.common.ui.licenseinfo.LicenseDataPanelController;

/**
 * The License Server seat of a licence from a License Server: the server and whether the seat is online or an
 * offline seat, with its expiry.
 */
public class LicServerPanel extends JPanel {

  private static final long serialVersionUID = 1L;

  public LicServerPanel(LicenseDataPanelController controller, LicensingStatus status) {
    super(new FlowLayout(FlowLayout.LEFT));
    String seat = status.license.isOfflineLease() && status.license.getValidUntil() != null
        ? String.format(Locale.ENGLISH, "offline seat until %1$tB %1$te, %1$tY", status.license.getValidUntil())
        : "online seat";
    add(new JLabel("License Server " + JRebelConfiguration.getDefault().licenseServerUrl().getValueOrDefault() + ": " + seat));
  }
}
