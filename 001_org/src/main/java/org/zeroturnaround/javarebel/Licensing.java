package org.zeroturnaround.javarebel;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The licensing API: licence status, activation and the licence-server operations.
 * Answers that are not a licence come as an {@link ActivationException} with a fault code.
 */
public interface Licensing {

  SDKLicenseInfo getCurrentLicense() throws ActivationException;

  SDKLicenseInfo activateFromKey(String keyOrUrl, String email) throws ActivationException;

  SDKLicenseInfo activateFromFile(File licenseFile) throws ActivationException;

  SDKLicenseInfo reserveSeat() throws ActivationException;

  void goOnline() throws ActivationException;

  void goOffline(int minutes) throws ActivationException;

  void getPendingStatus() throws ActivationException;

  void getTrialEnd() throws ActivationException;

  void wasEvalHere() throws ActivationException;

  /**
   * What the licensing knows about a licence. Licence sources: 1 myJRebel, 3 licence server,
   * 4 licence file, 5 evaluation licence file. Licence types: 128 unlicensed .. 136 managed.
   */
  interface SDKLicenseInfo {

    Map<Integer, String> LICENSES = Collections.unmodifiableMap(new HashMap<Integer, String>() {
      {
        put(0, "No license");
        put(1, "myJRebel");
        put(3, "License Server");
        put(4, "License File");
        put(5, "Evaluation");
      }
    });

    boolean isValid();

    String getErrorMessage();

    String getUid();

    String getGuid();

    String getEMail();

    int getLicenseSource();

    int getLicenseType();

    String getTypeAsString();

    String getSourceAsString();

    String getLicenseeName();

    String getLicenseeOrganization();

    String getFirstName();

    String getLastName();

    String getOrderId();

    Calendar getValidFrom();

    Calendar getValidUntil();

    List<String> getZeroIds();

    String getActivationTimestamp();

    String getAdditionalInfo();

    File getLicenseFile();

    String getLicenseLocation();

    int getLsTokenType();

    String getLicenseServerVersion();

    String getLicenseServerGuid();

    boolean isOfflineLease();

    boolean isLicenseSourceRemoting();

    String getIde();

    String getMyJRebelAuthenticationCode();

    boolean areSeatsUnlimited();

    int getNumberOfSeats();

    void setExtra(Properties extra);
  }

  /**
   * A licensing answer that is not a licence. Fault codes: 3 trial registration failed, 4 jrebel.properties
   * not writable, 5 licence server activation failed, 6 no valid licence, 7 bad key or token, 8 no answer from
   * myJRebel, 10 myJRebel limit reached, 11 no licence file or trial, 12-16 managed licence activation states
   * (12 pending, 13 confirmed, 14 timed out, 15 activated, 16 confirmation e-mail failed), 17 licence server
   * refused, 18 trial expired, 19 trial footstep (fault string: trial end as hex milliseconds), 20 clients limit
   * exceeded, 21 blocked (offline seat in use), 22 licence expired, 23 licence server user blocked.
   */
  class ActivationException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int faultCode;
    private final String faultString;
    private final SDKLicenseInfo licenseInfo;

    public ActivationException(int faultCode, Throwable cause) {
      this(faultCode, cause, null);
    }

    public ActivationException(int faultCode, Throwable cause, String faultString) {
      this(faultCode, cause, faultString, null);
    }

    public ActivationException(int faultCode, Throwable cause, String faultString, SDKLicenseInfo licenseInfo) {
      super(faultCode + ": " + (faultString != null ? faultString : defaultFaultString(faultCode)), cause);
      this.faultCode = faultCode;
      this.faultString = faultString != null ? faultString : defaultFaultString(faultCode);
      this.licenseInfo = licenseInfo;
    }

    public ActivationException(SDKLicenseInfo licenseInfo) {
      this(6, null, licenseInfo.getErrorMessage(), licenseInfo);
    }

    public int getFaultCode() {
      return faultCode;
    }

    public String getFaultString() {
      return faultString;
    }

    public SDKLicenseInfo getLicenseInfo() {
      return licenseInfo;
    }

    public static boolean isManagedLicensePendingException(ActivationException e) {
      return e != null && e.getFaultCode() >= 12 && e.getFaultCode() <= 16;
    }

    public static boolean isWithinPreviousActivationLimit(ActivationException e) {
      return e != null && e.getFaultCode() == 20;
    }

    private static String defaultFaultString(int faultCode) {
      switch (faultCode) {
        case 4:
          return "jrebel.properties is not writable.";
        case 5:
          return "License server activation failed.";
        case 6:
          return "No valid license found.";
        case 7:
          return "Invalid license key or token.";
        case 8:
          return "myJRebel did not answer.";
        case 10:
          return "The myJRebel activation limit has been reached.";
        case 11:
          return "No license file or trial found.";
        case 22:
          return "License expired.";
        default:
          return null;
      }
    }
  }

  /**
   * The licence found has expired.
   */
  class ExpiredLicenseException extends ActivationException {

    private static final long serialVersionUID = 1L;

    public ExpiredLicenseException(SDKLicenseInfo licenseInfo) {
      super(22, null, licenseInfo.getErrorMessage(), licenseInfo);
    }
  }
}
