/*
 * Carries license details received from a license server and tags them with
 * LicenseSource.LICENSE_SERVER. Its fields are plain values filled through setters. Validation
 * runs the base checks first and then passes the seat count to LicenseStore.
 */
package com.talnolio.javarebel;

import java.util.Calendar;

/**
 * Holds all available License Server licence details.
 * 
 */
public final class LicenseServerInfo extends License {

  private Calendar validFrom;

  private boolean offline;

  private Calendar validUntil;

  private boolean trial;

  /**
   * A value of -1 marks a seat count that was never set; validate passes it to LicenseStore
   * unchanged.
   */
  private int seats = -1;

  private String fallbackUrl;

  private String serverGuid;

  public LicenseServerInfo() {
    super(LicenseSource.LICENSE_SERVER);
  }

  /*
   * (non-Javadoc)
   * @see com.talnolio.javarebel.License#getValidFrom()
   */
  @Override
  public Calendar getValidFrom() {
    return this.validFrom;
  }

  public void setValidFrom(Calendar validFrom) {
    this.validFrom = validFrom;
  }

  /**
   * The order id for this source is the server GUID, so setServerGuid is what determines
   * getOrderId.
   */
  @Override
  public String getOrderId() {
    return this.serverGuid;
  }

  public void setServerGuid(String serverGuid) {
    this.serverGuid = serverGuid;
  }

  /*
   * (non-Javadoc)
   * @see com.talnolio.javarebel.License#getValidUntil()
   */
  @Override
  public Calendar getValidUntil() {
    return this.validUntil;
  }

  public void setValidUntil(Calendar validUntil) {
    this.validUntil = validUntil;
  }

  public boolean isOffline() {
    return this.offline;
  }

  public void setOffline(boolean offline) {
    this.offline = offline;
  }

  public String getFallbackUrl() {
    return this.fallbackUrl;
  }

  public void setFallbackUrl(String fallbackUrl) {
    this.fallbackUrl = fallbackUrl;
  }

  private boolean isTrial() {
    return this.trial;
  }

  public void setTrial(boolean trial) {
    this.trial = trial;
  }

  public void setSeats(int seats) {
    this.seats = seats;
  }

  public int getSeats() {
    return seats;
  }

  @Override
  public void validate() {
    // The base checks run first, so LicenseStore is updated from seats only if they return
    // normally.
    super.validate();
    LicenseStore.setLicenseServerLicenseType(seats);
  }

}
