package org.zeroturnaround.jrebel.ide.common.ui.licenseinfo;

import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;

/**
 * What the licence info panel asks its host for.
 */
public interface LicenseDataPanelController {

  /**
   * @param requestActivationStatus true to ask for the state of a pending activation instead of the licence status
   */
  LicensingStatus getLicensingStatusIfAllOk(boolean requestActivationStatus) throws Exception;

  /** Opens the activation dialog at the given tab. */
  void doOpenActivationDialog(int tab);
}
