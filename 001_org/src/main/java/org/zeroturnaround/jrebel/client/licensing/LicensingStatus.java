/*
 * Wraps the result of one license lookup as a value holding license info, a user-visible error, an
 * activation status, or some mix of these, built by one of four constructors or by
 * createInitialLoadingStatus. Every constructor passes its error text through
 * JRebelLicensing.removeUnnecessarySuffix before storing it. The query methods combine the fields:
 * isValid needs no error, a license, and the license's own validity, and toEither turns that back
 * into an Either with a fallback message. The loading flag is the only state changed after
 * construction, and only inside createInitialLoadingStatus. equals compares license contents field
 * by field, while hashCode throws.
 */
package org.zeroturnaround.jrebel.client.licensing;

import java.util.Calendar;

import org.apache.commons.lang3.ObjectUtils;
import org.zeroturnaround.common.Either;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.stats.TimeAmount;

public class LicensingStatus {

  /**
   * One day in milliseconds, used by evaluationExpiryDays to turn the remaining time into whole
   * days.
   */
  private static final long MS_PER_DAY = TimeAmount.days(1L).toMilliseconds();

  //----------------------------
  /** license info, can be null if there is an error */
  public final Licensing.SDKLicenseInfo license;
  /** user-visible message of the error that prevents work, can be null if there is no error */
  public final String error;
  
  /**
   * Set only by the pending-status and ActivationException constructors; null for the other
   * constructors.
   */
  public final ActivationStatus activationStatus;
  
  /** if true, then LicensingStatus is only partly initialized */
  private boolean isLoading = false;

  //---------------------------
  
  public LicensingStatus(ActivationStatus pendingStatus) {
    // A pending status carries no license, so isValid is false while activation is pending.
    this.license = null;
    this.error = JRebelLicensing.removeUnnecessarySuffix(pendingStatus.getMessage());
    this.activationStatus = pendingStatus;
  }
  
  public LicensingStatus(Licensing.SDKLicenseInfo license, String error) {
    super();
    this.license = license;
    this.error = JRebelLicensing.removeUnnecessarySuffix(error);
    this.activationStatus = null;
  }

  public LicensingStatus(Licensing.ActivationException activationException) {
    this.license = null;
    // The fault string is fetched twice: trimmed for error, and untrimmed with the fault code for
    // the ActivationStatus.
    this.error = JRebelLicensing.removeUnnecessarySuffix(JRebelLicensing.getActivationExceptionFaultString(activationException));
    this.activationStatus = new ActivationStatus(activationException.getFaultCode(), JRebelLicensing.getActivationExceptionFaultString(activationException));
  }
  
  /**
   * A right value becomes the license and a left value the error; the other field stays null.
   */
  public LicensingStatus(Either<String, Licensing.SDKLicenseInfo> either) {
    this.license = either.isRight()
      ? either.getRight()
      : null;
    this.error = JRebelLicensing.removeUnnecessarySuffix(either.isLeft()
      ? either.getLeft()
      : null);
    this.activationStatus = null;
  }

  /**
   * The fixed message covers an invalid status with no error, such as a license whose own isValid
   * is false, or no license and no error.
   */
  public Either<String, Licensing.SDKLicenseInfo> toEither() {
    if (isValid())
      return Either.right(license);
    else
      return Either.left(hasError()
        ? error
        : "You do not have a valid license!"
      );
  }

  public static LicensingStatus createInitialLoadingStatus() {
    // There is no license, and the progress text counts as an error, so isValid stays false until
    // a real status replaces this one.
    LicensingStatus status = new LicensingStatus(null, "Checking license status...");
    status.isLoading = true;
    return status;
  }

  public boolean isLoading() {
    return isLoading;
  }

  public boolean hasLicense() {
    return license != null;
  }

  public boolean hasServerLicense() {
    // Only source codes 3 and 1 count here; any other code, or no license, gives false.
    return hasLicense() && (3 == license.getLicenseSource() || 1 == license.getLicenseSource());
  }

  public boolean hasValidLicenseType() {
    // Source code 0 is the only one excluded.
    return hasLicense()
       && license.getLicenseSource() != 0;
  }

  public boolean hasError() {
    return error != null;
  }

  public boolean isValid() {
    return !hasError()
        && hasLicense()
        && license.isValid();
  }

  public boolean isValidWithSeat() {
    return isValid() && isWithSeat();
  }

  private boolean isWithSeat() {
    if(license != null) {
      // Any source other than 3 counts as having a seat; source 3 needs both validFrom and
      // validUntil to be set.
      return (license.getLicenseSource() != 3)
        || ((license.getValidFrom() != null) && (license.getValidUntil() != null));
    }
    return false;
  }

  public boolean isLicenseServerConnectionFailure() {
    // This is an exact match against the trimmed error text.
    boolean isNetworkingError = "License server connection failed.".equals(error);
    Integer preferredLicense = (Integer) JRebelConfiguration.getDefault().preferredLicense().getValue();
    // True only when the preferred license is 1, a license with source 0 is present and the error
    // matches; a null preference gives false.
    if (preferredLicense != null && preferredLicense.equals(1) && license != null && license.getLicenseSource() == 0)
      return isNetworkingError;

    return false;
  }

  public boolean isExpired() {
    return "Your JRebel license has expired!".equals(error);
  }

  /**
   * Expects a license to be present, because license is read before any check.
   */
  public Integer evaluationExpiryDays() {
    int licenseType = license.getLicenseSource();
    if(5 == licenseType && license.getValidUntil() != null) {
      long current = Calendar.getInstance().getTimeInMillis(),
        validUntil = license.getValidUntil().getTimeInMillis(),
        ms = validUntil - current,
        days = ms / MS_PER_DAY;
      // Integer division truncates toward zero. With 2.5 days left, 2 + 1 = 3. With 0.5 days past
      // the end, 0 + 1 = 1. With 1.5 days past, -1 + 1 = 0.
      return (int)(days+1);
    }
    return null;
  }

  @Override
  public String toString() {
    return "LicensingStatus [ hasLicense = " + hasLicense() +
        "; hasValidLicenseType="+hasValidLicenseType() +
        "; isValid=" + isValid() +
        "; errMessage = '" + error + "'" +
        "; activationStatus=" + activationStatus +
        "; ]";
  }

  public boolean hasActivationStatus() {
    return activationStatus != null;
  }
  
  public ActivationStatus getActivationStatus() {
    return activationStatus;
  }

  /**
   * Primitive getters are compared with != and the rest with ObjectUtils.equals, which treats two
   * nulls as equal.
   */
  private static boolean licenseEquals(Licensing.SDKLicenseInfo mine, Licensing.SDKLicenseInfo other) {
    if(mine.isValid() != other.isValid())
      return false;
    if(mine.getLicenseType() != other.getLicenseType())
      return false;
    if(mine.getLicenseSource() != other.getLicenseSource())
      return false;
    if(mine.isOfflineLease() != other.isOfflineLease())
      return false;
    if(!ObjectUtils.equals(mine.getValidFrom(), other.getValidFrom()))
      return false;
    if(!ObjectUtils.equals(mine.getValidUntil(), other.getValidUntil()))
      return false;
    if(!ObjectUtils.equals(mine.getLicenseeName(), other.getLicenseeName()))
      return false;
    if(!ObjectUtils.equals(mine.getLicenseeOrganization(), other.getLicenseeOrganization()))
      return false;
    if(!ObjectUtils.equals(mine.getEMail(), other.getEMail()))
      return false;
    if(!ObjectUtils.equals(mine.getLicenseLocation(), other.getLicenseLocation()))
      return false;
    if(!ObjectUtils.equals(mine.getLicenseFile(), other.getLicenseFile()))
      return false;
    if(!ObjectUtils.equals(mine.getAdditionalInfo(), other.getAdditionalInfo()))
      return false;
    if(!ObjectUtils.equals(mine.getErrorMessage(), other.getErrorMessage()))
      return false;
    if(!ObjectUtils.equals(mine.getUid(), other.getUid()))
      return false;
    if(!ObjectUtils.equals(mine.getGuid(), other.getGuid()))
      return false;
    if(!ObjectUtils.equals(mine.getOrderId(), other.getOrderId()))
      return false;

    return true;
  }

  @Override
  public boolean equals(Object o) {
    if(!(o instanceof LicensingStatus))
      return false;
    LicensingStatus other = (LicensingStatus) o;

    // The same reference, or both null, skips the deep comparison; if only one side is null, the
    // statuses differ.
    if(license != other.license) {
      if(license == null)
        return false;
      if(other.license == null)
        return false;
      if(!licenseEquals(license, other.license))
        return false;
    }
    if(!ObjectUtils.equals(error, other.error))
      return false;
    // If only this side is null the statuses differ; otherwise ActivationStatus.equals decides.
    if(activationStatus != other.activationStatus) {
      if(activationStatus == null)
        return false;
      if(!activationStatus.equals(other.activationStatus))
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Because this throws, instances cannot serve as keys in hash-based maps or sets.
    throw new UnsupportedOperationException("Implement when you need it");
  }

}
