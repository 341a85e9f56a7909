package com.talnolio.javarebel;

import java.util.Calendar;

import org.zeroturnaround.javarebel.LicenceType;

/**
 * A licence found by a {@link LicenseSource}: its kind, type, validity window and the error that made it
 * invalid, if any.
 */
public abstract class License {

  private final LicenseSource source;
  private LicenceType licenceType = LicenceType.UNLICENSED;
  private String licenceFeatures;
  private String uid;
  private LicensingException error;

  protected License(LicenseSource source) {
    this.source = source;
  }

  /** @return a licence of no source and type UNLICENSED */
  public static License empty() {
    return new License(null) {
    };
  }

  public LicenseSource getSource() {
    return source;
  }

  public LicenseSource.Kind getSourceType() {
    return (LicenseSource.Kind) source;
  }

  public String getSourceName() {
    return source == null ? "NONE" : source.toString();
  }

  public String getLicenseTypeName() {
    return licenceType.name();
  }

  public String getUid() {
    return uid;
  }

  public void setUid(String uid) {
    this.uid = uid;
  }

  public Calendar getValidFrom() {
    return null;
  }

  public Calendar getValidUntil() {
    return null;
  }

  public String getOrderId() {
    return null;
  }

  public String getAdditionalInfo() {
    return null;
  }

  public LicenceType getLicenceType() {
    return licenceType;
  }

  public void setLicenceType(LicenceType licenceType) {
    this.licenceType = licenceType;
  }

  public void setLicenceFeatures(String licenceFeatures) {
    this.licenceFeatures = licenceFeatures;
  }

  public LicensingException getError() {
    return error;
  }

  public void setError(LicensingException error) {
    this.error = error;
  }

  public boolean isValid() {
    return error == null && licenceType != LicenceType.UNLICENSED && !isExpired() && !isNotYetValid();
  }

  public boolean isExpired() {
    return getValidUntil() != null && Calendar.getInstance().after(getValidUntil());
  }

  public boolean isTrialExpired() {
    return licenceType == LicenceType.EVALUATION && isExpired();
  }

  private boolean isNotYetValid() {
    return getValidFrom() != null && Calendar.getInstance().before(getValidFrom());
  }

  /** Records as the error why the licence is not valid now: expired, or not valid yet. */
  public void validate() {
    if (isTrialExpired()) {
      setError(new LicensingException(LicensingException.TRIAL_EXPIRED_MESSAGE));
    } else if (isExpired()) {
      setError(new LicensingException(LicensingException.LICENSE_EXPIRED_MESSAGE));
    } else if (isNotYetValid()) {
      setError(new LicensingException(String.format(LicensingException.VALID_FROM_MESSAGE, CalendarUtils.formatDate(getValidFrom()))));
    }
  }
}
