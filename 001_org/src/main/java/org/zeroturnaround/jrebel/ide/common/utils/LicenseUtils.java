/*
 * Classifies a LicensingStatus as trial or non-trial and as valid or expired, reads a trial hint
 * and the preferred-license setting from the client adapter and configuration, and formats a
 * status dump for trace logging. Whether a license is a trial depends only on its license type
 * code being 129. Every check reads the status object passed in, so callers must pass a non-null
 * status to all of them except traceLog. The class keeps no state of its own apart from the shared
 * logger.
 */
package org.zeroturnaround.jrebel.ide.common.utils;

import java.io.File;
import java.util.Calendar;

import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class LicenseUtils {
  /**
   * Obtained from the adapter singleton when the class is initialised, so the adapter must be
   * available before this class is first touched.
   */
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(LicenseUtils.class);

  public static boolean isMissing(LicensingStatus licensingStatus) {
    // Any status that is not valid counts as missing, including an expired one, so this overlaps
    // with isExpiredTrial and isExpiredNonTrial.
    return !licensingStatus.isValid();
  }

  public static boolean isValidTrial(LicensingStatus licensingStatus) {
    return isTrial(licensingStatus) && licensingStatus.isValid();
  }

  public static boolean isExpiredTrial(LicensingStatus licensingStatus) {
    return isTrial(licensingStatus) && licensingStatus.isExpired();
  }

  public static boolean isValidNonTrial(LicensingStatus licensingStatus) {
    // Requires a license object whose type code is not 129; a status with no license object is
    // never a valid non-trial here, even when isValid is true.
    return licensingStatus.license != null && 129 != licensingStatus.license.getLicenseType() && licensingStatus.isValid();
  }

  public static boolean isExpiredNonTrial(LicensingStatus licensingStatus) {
    return licensingStatus.license != null && 129 != licensingStatus.license.getLicenseType() && licensingStatus.isExpired();
  }

  public static boolean isTrial(LicensingStatus licensingStatus) {
    return licensingStatus.license != null && 129 == licensingStatus.license.getLicenseType();
  }

  public static boolean isNonTrial(LicensingStatus licensingStatus) {
    // Evaluates as (not trial and either expired or valid) or has an activation status or the
    // license server is preferred. The last two make the result true on their own, whatever the
    // license type or validity; for example, a trial status that has an activation status returns
    // true.
    return !isTrial(licensingStatus) && (licensingStatus.isExpired() || licensingStatus.isValid())
      || licensingStatus.hasActivationStatus() || isPreferredLicenseServer();
  }

  public static Boolean hasFootstepOfTrial() {
    // The adapter may return null; that is mapped to false, so callers never see null even though
    // the return type is boxed.
    Boolean result = JRebelClientAdapter.getInstance().hasTrialFootstep();
    return result != null ? result.booleanValue() : false;
  }


  public static Calendar getDetectedTrialEndDate() {
    log.debug("Request for detected trial date");
    return JRebelClientAdapter.getInstance().getTrialUntil();
  }

  public static boolean isLicenseServerConnectionFailure(LicensingStatus licensingStatus) {
    return licensingStatus.isLicenseServerConnectionFailure();
  }

  public static boolean isPreferredLicenseServer() {
    try {
      // The stored preference is unboxed as an Integer and compared with 1. A null value, a value
      // that is not an Integer, or any failure while reading the configuration throws, and the
      // catch reports it as false.
      return  1 == (Integer) JRebelConfiguration.getDefault().preferredLicense().getValue();
    } catch (Exception e) {
      return false;
    }
  }

  public static boolean isPreferredMyJRebel() {
    try {
      // Same unboxing and fallback as isPreferredLicenseServer, but compares with 2, so at most
      // one of the two methods is true for any setting.
      return  2 == (Integer) JRebelConfiguration.getDefault().preferredLicense().getValue();
    } catch (Exception e) {
      return false;
    }
  }


  public static void traceLog(LicensingStatus licensingStatus) {
    log.trace(toString(licensingStatus));
  }

  private static String toString(LicensingStatus licensingStatus) {
    StringBuilder message = new StringBuilder();
    // Null is accepted here so that traceLog can be called with whatever status is at hand.
    if (licensingStatus == null) {
      message.append("Null licensingStatus");
    } else {
      message.append("\n");
      message.append("\nLicensingStatus: ").append(licensingStatus);
      message.append("\nLicensingStatus valid: ").append(licensingStatus.isValid());
      message.append("\nLicensingStatus expired: ").append(licensingStatus.isExpired());
      // The error line appears only when hasError reports one, so its absence in a trace means no
      // error was recorded.
      if (licensingStatus.hasError()) {
        message.append("\nLicensingStatus error: ").append(licensingStatus.error);
      }
      if (licensingStatus.license != null) {
        message.append("\nlicense: ").append(licensingStatus.license);
        message.append("\nlicense valid: ").append(licensingStatus.license.isValid());
        message.append("\nlicense type: ").append(licensingStatus.license.getLicenseType());
        message.append("\nlicense source: ").append(licensingStatus.license.getLicenseSource());
        // Turns the numeric license source into a readable name through the SDK's LICENSES lookup,
        // keyed by the same source value printed on the line above.
        message.append("\nlicense source name: ").append(Licensing.SDKLicenseInfo.LICENSES.get(licensingStatus.license.getLicenseSource()));
        message.append("\nlicense validFrom: ").append(licensingStatus.license.getValidFrom());
        message.append("\nlicense validUntil: ").append(licensingStatus.license.getValidUntil());
        message.append("\nlicense email: ").append(licensingStatus.license.getEMail());
        message.append("\nlicense guid: ").append(licensingStatus.license.getGuid());
        message.append("\nlicense licensee: ").append(licensingStatus.license.getLicenseeName());
        message.append("\nlicense organization: ").append(licensingStatus.license.getLicenseeOrganization());
        message.append("\nlicense orderId: ").append(licensingStatus.license.getOrderId());
        message.append("\nlicense file: ").append(licensingStatus.license.getLicenseFile());
        message.append("\nlicense location: ").append(licensingStatus.license.getLicenseLocation());
        message.append("\nlicense uid: ").append(licensingStatus.license.getUid());
        message.append("\nlicense error: ").append(licensingStatus.license.getErrorMessage());
      }
      message.append("\nactivationStatus: ").append(licensingStatus.activationStatus);
      message.append("\n");
    }
    return message.toString();
  }

  @Nullable
  public static File findDefaultLicenseFile() {
    File result = null;
    // Looks only for a file named jrebel.lic directly inside the user home directory. The result
    // stays null when the home path is not a directory, or when the file is absent or is itself a
    // directory.
    File folder = JRebelCommon.getUserHomeDir();
    if (folder.isDirectory()) {
      File defaultLicenseFile = new File(folder, "jrebel.lic");
      if (defaultLicenseFile.isFile()) {
        result = defaultLicenseFile;
      }
    }
    return result;
  }

}
