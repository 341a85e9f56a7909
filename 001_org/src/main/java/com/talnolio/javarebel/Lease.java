package com.talnolio.javarebel;

import java.util.Calendar;

/**
 * A seat lease handed out by the licence server.
 */
public final class Lease {

  private final Calendar validFrom;
  private final Calendar validUntil;
  private final String serverGuid;
  private final String fallbackUrl;
  private final boolean offline;
  private final boolean trial;
  private final int seats;

  public Lease(Calendar validFrom, Calendar validUntil, String serverGuid, String fallbackUrl, boolean offline, boolean trial, int seats) {
    this.validFrom = validFrom;
    this.validUntil = validUntil;
    this.serverGuid = serverGuid;
    this.fallbackUrl = fallbackUrl;
    this.offline = offline;
    this.trial = trial;
    this.seats = seats;
  }

  public Calendar getValidFrom() {
    return validFrom;
  }

  public Calendar getValidUntil() {
    return validUntil;
  }

  public String getServerGuid() {
    return serverGuid;
  }

  public String getFallbackUrl() {
    return fallbackUrl;
  }

  public boolean isOffline() {
    return offline;
  }

  public boolean isTrial() {
    return trial;
  }

  /** @return the licence-server token type (see {@link com.talnolio.licensing.LicenseServerTokenType}) */
  public int getSeats() {
    return seats;
  }
}
