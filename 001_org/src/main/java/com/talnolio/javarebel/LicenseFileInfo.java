package com.talnolio.javarebel;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.time.DateUtils;

/**
 * Holds all available license details. Can be instantiated using {@link LicenseInfoBuilder}.
 * 
 */
public final class LicenseFileInfo extends License {

  private String uid;

  private String name;

  private String licensee;

  private String product;

  private String organization;

  private String comment;

  private String email;

  private String orderId;

  private Calendar validFrom;

  private Calendar validUntil;

  private SeatInfo seatInfo;

  private String formatVersion;

  private File licenseFile;

  private String zeroId;

  private LicenseProperties parentLicense;

  public LicenseFileInfo(LicenseSource source) {
    super(source);
  }

  public String getUid() {
    return uid;
  }

  public void setUid(String uid) {
    this.uid = uid;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getLicensee() {
    return licensee;
  }

  public void setLicensee(String licensee) {
    this.licensee = licensee;
  }

  public String getProduct() {
    return product;
  }

  public void setProduct(String product) {
    this.product = product;
  }

  public String getOrganization() {
    return organization;
  }

  public void setOrganization(String organization) {
    this.organization = organization;
  }

  public String getComment() {
    return comment;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public Calendar getValidFrom() {
    return validFrom;
  }

  public void setValidFrom(Calendar validFrom) {
    this.validFrom = validFrom;
  }

  public void setValidFromDate(Date validFrom) {
    this.validFrom = validFrom != null ? DateUtils.toCalendar(validFrom) : null;
  }

  public Calendar getValidUntil() {
    return validUntil;
  }

  public void setValidUntil(Calendar validUntil) {
    this.validUntil = validUntil;
  }

  public void setValidUntilDate(Date validUntil) {
    this.validUntil = validUntil != null ? DateUtils.toCalendar(validUntil) : null;
  }

  public SeatInfo getSeats() {
    return seatInfo;
  }

  public void setSeats(SeatInfo seats) {
    this.seatInfo = seats;
  }

  private String getFormatVersion() {
    return formatVersion;
  }

  public void setFormatVersion(String formatVersion) {
    this.formatVersion = formatVersion;
  }

  public boolean isVersion16OrLater() {
    if ("1.x".equals(formatVersion)) {
      return false;
    }
    if ("1.6".equals(formatVersion)) {
      return true;
    }
    if ("1.6".compareTo(formatVersion) < 0) {
      return true;
    }
    return false;
  }
  
  public boolean isPendingFileLicense() {
    return (getSource() == LicenseSource.LICENSE_FILE && this.validFrom == null);
  }

  public File getLicenseFile() {
    return this.licenseFile;
  }

  public void setLicenseFile(File licenseFile) {
    this.licenseFile = licenseFile;
  }

  public String getOrderId() {
    return orderId;
  }

  public void setOrderId(String orderId) {
    this.orderId = orderId;
  }

  public String getZeroId() {
    return zeroId;
  }

  public void setZeroId(String string) {
    this.zeroId = string;
  }

  private LicenseProperties getParentLicense() {
    return parentLicense;
  }

  public void setParentLicense(LicenseProperties parentLicense) {
    this.parentLicense = parentLicense;
  }

  public String toString() {
    return new ToStringBuilder(this).
                                      append("valid", isValid()).
                                      append("source", getSource()).
                                      append("type", getLicenceType()).
                                      append("uid", uid).
                                      append("name", name).
                                      append("organization", organization).
                                      append("comment", comment).
                                      append("email", email).
                                      append("orderId", orderId).
                                      append("validFrom", CalendarUtils.formatDateTime(validFrom)).
                                      append("validUntil", CalendarUtils.formatDateTime(validUntil)).
                                      append("seats", seatInfo).
                                      append("licenseFormatVersion", formatVersion).
                                      append("zero-id", zeroId).
                                      append("error", getError() != null ? getError().getMessage() : "").
                                      toString();
  }

}
