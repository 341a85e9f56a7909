/*
 * Classifies a licensing change against a status captured at construction as at most one of three
 * outcomes: renewal of an expired license, trial activation, or first activation. Callers pass the
 * new status to compareToInitialLicenseStatus and then read the three flags, which describe only
 * the latest comparison.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Compares licensing statuses and stores information about license changes.
 */
public class LicenseChangeTracker {

  private static final Log log = JRebelClientAdapter.getInstance().
      getLogger(LicenseChangeTracker.class);

  private boolean trialActivated;
  private boolean licenseActivatedForFirstTime;
  private boolean licenseRenewed;
  /**
   * When null, every comparison leaves all three flags false.
   */
  private final LicensingStatus initialStatus;

  public LicenseChangeTracker(LicensingStatus initialStatus) {
    this.initialStatus = initialStatus;
  }

  public void compareToInitialLicenseStatus(LicensingStatus newLicense) {
    // Clearing first keeps flags from an earlier comparison from carrying into this one.
    reset();
    if (initialStatus == null) {
      return;
    }

    // Because of the else-if, an initially expired license is only reported as renewed, never as
    // an activation; a still-loading initial status yields no activation either.
    if (initialStatus.license != null && initialStatus.isExpired()) { // there was some license before
      if (newLicense.isValid()) { // and now it's valid
        log.trace(" ********* setting licenseRenewed to true");
        licenseRenewed = true;
      }
    } else if (!initialStatus.isValid() && !initialStatus.isLoading()
        && newLicense.isValid()) {
      // 129 is the license type of a trial license
      if (129 == newLicense.license.getLicenseType()) {
        log.trace(" ********* setting trialActivated to true");
        trialActivated = true;
      } else {
        log.trace(" ********* setting licenseActivatedForFirstTime to true");
        licenseActivatedForFirstTime = true;
      }
    }
  }

  private void reset() {
    trialActivated = false;
    licenseActivatedForFirstTime = false;
    licenseRenewed = false;
  }

  public boolean isTrialActivated() {
    return trialActivated;
  }

  public boolean isLicenseActivatedForFirstTime() {
    return licenseActivatedForFirstTime;
  }

  public boolean isLicenseRenewed() {
    return licenseRenewed;
  }
}
