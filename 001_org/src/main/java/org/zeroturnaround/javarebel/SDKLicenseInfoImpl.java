package org.zeroturnaround.javarebel;

import java.io.File;
import java.net.URI;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

/**
 * The licence info that the licensing hands out; made with its {@link Builder}.
 */
public class SDKLicenseInfoImpl implements Licensing.SDKLicenseInfo {
  private String errorMessage;
  private String typeAsString;
  private String guid;
  private String sourceAsString;
  private String uid;
  private String myJRebelAuthenticationCode;
  private String additionalInfo;
  private String licenseeName;
  private String firstName;
  private String lastName;
  private String licenseeOrganization;
  private String email;
  private String orderId;
  private String activationTimestamp;
  private String licenseServerVersion;
  private String licenseServerGuid;
  private String ide;
  private String licenseLocation;
  private int licenseType;
  private int licenseSource;
  private int numberOfSeats;
  private int lsTokenType;
  private boolean valid;
  private boolean areSeatsUnlimited;
  private boolean offlineLease;
  private boolean licenseSourceRemoting;
  private Calendar validFrom;
  private Calendar validUntil;
  private File licenseFile;
  private List<String> zeroIds;
  private Properties extra;

  private SDKLicenseInfoImpl() {
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public String getTypeAsString() {
    return typeAsString;
  }

  public String getGuid() {
    return guid;
  }

  public String getSourceAsString() {
    return sourceAsString;
  }

  public String getUid() {
    return uid;
  }

  public String getMyJRebelAuthenticationCode() {
    return myJRebelAuthenticationCode;
  }

  public String getAdditionalInfo() {
    return additionalInfo;
  }

  public String getLicenseeName() {
    return licenseeName;
  }

  public String getFirstName() {
    return firstName;
  }

  public String getLastName() {
    return lastName;
  }

  public String getLicenseeOrganization() {
    return licenseeOrganization;
  }

  public String getEMail() {
    return email;
  }

  public String getOrderId() {
    return orderId;
  }

  public String getActivationTimestamp() {
    return activationTimestamp;
  }

  public String getLicenseServerVersion() {
    return licenseServerVersion;
  }

  public String getLicenseServerGuid() {
    return licenseServerGuid;
  }

  public String getIde() {
    return ide;
  }

  public String getLicenseLocation() {
    return licenseLocation;
  }

  public int getLicenseType() {
    return licenseType;
  }

  public int getLicenseSource() {
    return licenseSource;
  }

  public int getNumberOfSeats() {
    return numberOfSeats;
  }

  public int getLsTokenType() {
    return lsTokenType;
  }

  public boolean isValid() {
    return valid;
  }

  public boolean areSeatsUnlimited() {
    return areSeatsUnlimited;
  }

  public boolean isOfflineLease() {
    return offlineLease;
  }

  public boolean isLicenseSourceRemoting() {
    return licenseSourceRemoting;
  }

  public Calendar getValidFrom() {
    return validFrom;
  }

  public Calendar getValidUntil() {
    return validUntil;
  }

  public File getLicenseFile() {
    return licenseFile;
  }

  public List<String> getZeroIds() {
    return zeroIds;
  }

  public void setExtra(Properties extra) {
    this.extra = extra;
  }

  @Override
  public String toString() {
    return "SDKLicenseInfo[valid=" + valid + ", type=" + typeAsString + ", source=" + sourceAsString + ", licensee=" + licenseeName
        + ", validUntil=" + (validUntil == null ? null : validUntil.getTime()) + ", error=" + errorMessage + "]";
  }

  public static class Builder {

    private final SDKLicenseInfoImpl info = new SDKLicenseInfoImpl();

    public Builder errorMessage(String errorMessage) {
      info.errorMessage = errorMessage;
      return this;
    }

    public Builder typeAsString(String typeAsString) {
      info.typeAsString = typeAsString;
      return this;
    }

    public Builder guid(String guid) {
      info.guid = guid;
      return this;
    }

    public Builder sourceAsString(String sourceAsString) {
      info.sourceAsString = sourceAsString;
      return this;
    }

    public Builder uid(String uid) {
      info.uid = uid;
      return this;
    }

    public Builder myJRebelAuthenticationCode(String myJRebelAuthenticationCode) {
      info.myJRebelAuthenticationCode = myJRebelAuthenticationCode;
      return this;
    }

    public Builder additionalInfo(String additionalInfo) {
      info.additionalInfo = additionalInfo;
      return this;
    }

    public Builder licenseeName(String licenseeName) {
      info.licenseeName = licenseeName;
      return this;
    }

    public Builder firstName(String firstName) {
      info.firstName = firstName;
      return this;
    }

    public Builder lastName(String lastName) {
      info.lastName = lastName;
      return this;
    }

    public Builder licenseeOrganization(String licenseeOrganization) {
      info.licenseeOrganization = licenseeOrganization;
      return this;
    }

    public Builder email(String email) {
      info.email = email;
      return this;
    }

    public Builder orderId(String orderId) {
      info.orderId = orderId;
      return this;
    }

    public Builder activationTimestamp(String activationTimestamp) {
      info.activationTimestamp = activationTimestamp;
      return this;
    }

    public Builder licenseServerVersion(String licenseServerVersion) {
      info.licenseServerVersion = licenseServerVersion;
      return this;
    }

    public Builder licenseServerGuid(String licenseServerGuid) {
      info.licenseServerGuid = licenseServerGuid;
      return this;
    }

    public Builder ide(String ide) {
      info.ide = ide;
      return this;
    }

    public Builder licenseLocation(String licenseLocation) {
      info.licenseLocation = licenseLocation;
      return this;
    }

    public Builder licenseType(int licenseType) {
      info.licenseType = licenseType;
      return this;
    }

    public Builder licenseSource(int licenseSource) {
      info.licenseSource = licenseSource;
      return this;
    }

    public Builder numberOfSeats(int numberOfSeats) {
      info.numberOfSeats = numberOfSeats;
      return this;
    }

    public Builder lsTokenType(int lsTokenType) {
      info.lsTokenType = lsTokenType;
      return this;
    }

    public Builder valid(boolean valid) {
      info.valid = valid;
      return this;
    }

    public Builder areSeatsUnlimited(boolean areSeatsUnlimited) {
      info.areSeatsUnlimited = areSeatsUnlimited;
      return this;
    }

    public Builder offlineLease(boolean offlineLease) {
      info.offlineLease = offlineLease;
      return this;
    }

    public Builder licenseSourceRemoting(boolean licenseSourceRemoting) {
      info.licenseSourceRemoting = licenseSourceRemoting;
      return this;
    }

    public Builder validFrom(Calendar validFrom) {
      info.validFrom = validFrom;
      return this;
    }

    public Builder validUntil(Calendar validUntil) {
      info.validUntil = validUntil;
      return this;
    }

    public Builder licenseFile(File licenseFile) {
      info.licenseFile = licenseFile;
      return this;
    }

    public Builder zeroIds(List<String> zeroIds) {
      info.zeroIds = zeroIds;
      return this;
    }

    public Builder licenseLocation(URI licenseLocation) {
      info.licenseLocation = licenseLocation == null ? null : licenseLocation.toString();
      return this;
    }

    public SDKLicenseInfoImpl build() {
      return info;
    }
  }
}
