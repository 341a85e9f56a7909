package com.talnolio.javarebel;

public final class LicenseDetails {

  private final String customerId = null;
  private final String machineId = InstallationInfo.getInstallationGuid();
  private final String productName = null;
  private final String productVersion = null;
  private final String edition = null;
  private final String expiryDate = null;
  private final String seatCount = null;
  private final String supportLevel = null;
  private final String region = null;
  private final String company = null;
  private final String notes = null;

  public LicenseDetails() {
    this(null, null, null, null, null, null, null, null, null, null, null);
  }

  private LicenseDetails(final String customerId, final String machineId,
                         final String productName, final String productVersion,
                         final String edition, final String expiryDate,
                         final String seatCount, final String supportLevel,
                         final String region, final String company, final String notes) {
  }

  public final String getEdition() {
    return edition;
  }

  public final String getExpiryDate() {
    return expiryDate;
  }

  public final String getCustomerId() {
    return customerId;
  }

  public final String getRegion() {
    return region;
  }

  public final String getCompany() {
    return company;
  }

  public final String getProductVersion() {
    return productVersion;
  }

  public final String getNotes() {
    return notes;
  }

  public final String getMachineId() {
    return machineId;
  }

  public final String getSeatCount() {
    return seatCount;
  }

  public final String getSupportLevel() {
    return supportLevel;
  }

  public final String getProductName() {
    return productName;
  }

}
