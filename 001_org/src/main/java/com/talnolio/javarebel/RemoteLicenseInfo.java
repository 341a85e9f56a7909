/*
 * Presents licence details held by a LicenseController as a License tagged LicenseSource.REMOTING.
 * It stores no values itself: each getter fetches the current LicenseDetails from the controller
 * and reads one of its string fields. Dates are parsed as epoch milliseconds, and type and source
 * are parsed as integer codes. A non-numeric value in any parsed field throws
 * NumberFormatException to the caller, while a null field yields null or a default.
 */
package com.talnolio.javarebel;

import java.util.Calendar;

import org.zeroturnaround.javarebel.LicenceType;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

/**
 * Holds remote licence details.
 * 
 */
public final class RemoteLicenseInfo extends License {

  private static final LicensingLogger LOGGER = LicensingLoggerFactory.getInstance("Licensing");

  private final LicenseController remoteClient;

  /**
   * The constructor is private, so instances are created only inside this class. Because the
   * controller is asked on every getter call, values always reflect its latest details.
   */
  private RemoteLicenseInfo(LicenseController remoteClient) {
    super(LicenseSource.REMOTING);
    this.remoteClient = remoteClient;
    LOGGER.info("Created LicenseInfo for remote licensing.");
  }

  public Calendar getValidUntil() {
    // The company field is read as epoch milliseconds, so "1000" becomes a Calendar one second
    // after the epoch, and a null field gives null.
    String company = getRemoteInfo().getCompany();
    return company != null ? CalendarUtils.calendarFromMillis(Long.parseLong(company)) : null;
  }

  public Calendar getValidFrom() {
    // The valid-from date is parsed from the region field in the same way as the valid-until date.
    String region = getRemoteInfo().getRegion();
    return region != null ? CalendarUtils.calendarFromMillis(Long.parseLong(region)) : null;
  }

  public String getUid() {
    return getRemoteInfo().getCustomerId();
  }

  public String getLicenseTypeName() {
    // Preference order is the decoded original type, then "UNKNOWN" when this object's own type is
    // UNLICENSED, then the base name. Because getOriginalType returns UNLICENSED for a missing
    // field, the later branches are reached only for codes outside 128 to 136.
    LicenceType type = getOriginalType();
    if (type != null) {
      return type.toString();
    }
    if (getLicenceType() == LicenceType.UNLICENSED) {
      return "UNKNOWN";
    }
    return super.getLicenseTypeName();
  }

  public LicenceType getOriginalType() {
    String id = getRemoteInfo().getExpiryDate();
    if (id != null) {
      // The expiry-date field holds a numeric type code, so "131" gives BASE, while "127" gives
      // null.
      return typeFromId(Integer.parseInt(id));
    } else {
      return LicenceType.UNLICENSED;
    }
  }

  private LicenceType typeFromId(int id) {
    LOGGER.debug("getOriginalTypeByID. id = {}. This type = {}", id, getLicenceType());
    switch (id) {
      case 128:
        return LicenceType.UNLICENSED;
      case 129:
        return LicenceType.EVALUATION;
      case 130:
        return LicenceType.PERSONAL;
      case 131:
        return LicenceType.BASE;
      case 132:
        return LicenceType.ENTERPRISE;
      case 133:
        return LicenceType.FLOATING;
      case 134:
        return LicenceType.DEDICATED;
      case 135:
        return LicenceType.FULL;
      case 136:
        return LicenceType.MANAGED;
    }
    return null;
  }

  public String getSourceName() {
    // Falls back to the base source name when the edition field is null or decodes to no source.
    LicenseSource source = getOriginalSource();
    if (source != null) {
      return source.toString();
    }
    return super.getSourceName();
  }

  public String getOrderId() {
    return getRemoteInfo().getNotes();
  }

  public String getComment() {
    return getRemoteInfo().getProductVersion();
  }

  public String getEmail() {
    return getRemoteInfo().getSeatCount();
  }

  private String getFallbackUrl() {
    return getRemoteInfo().getMachineId();
  }

  public String getSeats() {
    return getRemoteInfo().getProductName();
  }

  public String getServerGuid() {
    return getRemoteInfo().getSupportLevel();
  }

  private LicenseSource getOriginalSource() {
    String id = getRemoteInfo().getEdition();
    if (id != null) {
      return sourceFromId(Integer.parseInt(id));
    } else {
      return null;
    }
  }

  public int getOriginalSourceID() {
    // Returns the raw edition code, with 0 for a null field, which is also the code sourceFromId
    // treats as no source.
    String id = getRemoteInfo().getEdition();
    if (id != null) {
      return Integer.parseInt(id);
    } else {
      return 0;
    }
  }

  /** @return null: the remote licence details name no IDE */
  public String getIde() {
    return null;
  }

  private LicenseSource sourceFromId(int id) {
    LOGGER.debug("getOriginalSourceByID. id = {}. This source = {}", id, getSource());
    // Codes 4 and 5 both decode to LICENSE_FILE. Code 2 is not listed, so like 0 and any other
    // unlisted code it gives null.
    switch (id) {
      case 0:
        return null;
      case 1:
        return LicenseSource.MYJREBEL;
      case 3:
        return LicenseSource.LICENSE_SERVER;
      case 4:
        return LicenseSource.LICENSE_FILE;
      case 5:
        return LicenseSource.LICENSE_FILE;
    }
    return null;
  }

  private LicenseDetails getRemoteInfo() {
    // Each call goes to the controller, because no details are cached in this object.
    return this.remoteClient.getLicenseDetails();
  }
}
