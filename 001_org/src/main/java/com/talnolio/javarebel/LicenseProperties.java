package com.talnolio.javarebel;

import java.util.Date;
import java.util.Map;

import org.zeroturnaround.javarebel.LicenceType;

/**
 * The licence map of a licence file. Text values under their names; {@code licenseType} a
 * {@link LicenceType} name; {@code seats} a number (-1: the licence's own dates apply); {@code validFrom},
 * {@code validUntil} dates; {@code parent} the map of the parent licence.
 */
public final class LicenseProperties {

  private final Map<String, ?> map;

  private LicenseProperties(Map<String, ?> map) {
    this.map = map;
  }

  @SuppressWarnings("unchecked")
  public static LicenseProperties fromMap(Map map) {
    return map == null ? null : new LicenseProperties(map);
  }

  private String getString(String key) {
    Object value = map.get(key);
    return value == null ? null : value.toString();
  }

  /** @return the kind of source: licence file */
  public LicenseSource getSource() {
    return LicenseSource.LICENSE_FILE;
  }

  public LicenseSource getLicenseId() {
    return getSource();
  }

  public String getName() {
    return getString("name");
  }

  public String getLicensee() {
    return getString("licensee");
  }

  public String getProduct() {
    return getString("product");
  }

  public String getOrganization() {
    return getString("organization");
  }

  public String getComment() {
    return getString("comment");
  }

  public String getEmail() {
    return getString("email");
  }

  public String getUid() {
    return getString("uid");
  }

  public String getOrderId() {
    return getString("orderId");
  }

  public String getZeroId() {
    return getString("zeroId");
  }

  public String getFormatVersion() {
    return getString("formatVersion");
  }

  public String getLicenceFeatures() {
    return getString("features");
  }

  public LicenceType getLicenceType() {
    String type = getString("licenseType");
    try {
      return type == null ? LicenceType.UNLICENSED : LicenceType.valueOf(type);
    }
    catch (IllegalArgumentException e) {
      return LicenceType.UNLICENSED;
    }
  }

  public int getSeats() {
    String seats = getString("seats");
    return seats == null ? 0 : Integer.parseInt(seats);
  }

  public Date getValidFrom() {
    return (Date) map.get("validFrom");
  }

  public Date getValidUntil() {
    return (Date) map.get("validUntil");
  }

  public LicenseProperties getParentLicense() {
    return fromMap((Map) map.get("parent"));
  }
}
