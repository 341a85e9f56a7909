package com.talnolio.javarebel;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.json.simple.JSONObject;
import org.zeroturnaround.javarebel.LicenceType;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

public final class SubscriptionToken {

  private static final LicensingLogger log =
    LicensingLoggerFactory.getInstance("Licensing-myJRebel");

  private static final String resultCodeKey = "resultCode";
  private static final String tokenCreationTimeKey = "tokenCreationTime";
  private static final String recommendedUpdateTimeKey = "recommendedUpdateTime";
  private static final String expirationTimeKey = "expirationTime";
  private static final String productEndTimeKey = "productEndTime";
  private static final String randomnessKey = "randomnessFromServer";
  private static final String customerFullNameKey = "customerFullName";
  private static final String licenseTypeKey = "licenseType";
  private static final String licenseFlagsKey = "licenseFlags";
  private static final String productDescriptionKey = "productDescription";
  private static final String statisticsReportingModeKey = "statisticsReportingMode";
  private static final String messageToUserKey = "messageToUser";
  private static final String signatureKey = "signature";

  private static String licenseServerFlag = "LICENSE_SERVER_FLAG";
  private static String socialFlag = "SOCIAL_FLAG";
  private static String evaluationLicense = "EVALUATION_LICENSE";
  private static String limitedLicense = "LIMITED_LICENSE";
  private static String fullLicense = "FULL_LICENSE";
  private static String unlicensed = "UNLICENSED";

  private static String successStatus = "responseStatusSuccess";
  private static String noActiveProductStatus = "responseStatusNoActiveProduct";
  private static String invalidAuthenticationTokenStatus = "responseStatusInvalidAuthenticationToken";
  private static String connectionFailedStatus = "responseStatusFailedToConnect";
  private static String limitExceededStatus = "responseStatusLimitExceeded";
  private static String installationSignatureErrorStatus = "responseStatusInstallationSignatureVerificationError";
  
  public String requestResult;

  private Long tokenCreationTime;
  private Calendar tokenCreationDate;

  private Long recommendedUpdateTime;
  private Calendar recommendedUpdateDate;

  private Long expirationTime;
  private Calendar expirationDate;

  private Long productEndTime;
  private Calendar productEndDate;

  private String customerFullName;
  
  private String licenseType;
  private String licenseFlags;
  private List<String> licenseFlagList;
  private String productDescription;
  private String messageToUser;
  private String statisticsReportingMode;
  private byte[] signature;

  private String installationInfo;
  private byte[] randomnessFromServer;

  private boolean fromLocalStorage = false;

  /**
   * Rebuilds a token from locally stored data. The signed data has the form
   * tokenCreationTime;recommendedUpdateTime;expirationTime;licenseFlags;licenseType;installationInfo;randomnessFromServer
   * (see getSignedData()).
   */
  private SubscriptionToken( String signedData, String clientName, Long productEndTime,
                             String productDescription, String messageToUser, byte[] signature ) {

    String[] signedFields = signedData.split(";");
    this.licenseFlags = signedFields[3];
    this.licenseType = signedFields[4];
    this.installationInfo = signedFields[5];
    this.randomnessFromServer = ByteUtils.fromBase64String(signedFields[6]);

    this.licenseFlagList = Arrays.asList( this.licenseFlags.split(",") );

    String tokenCreationTime = signedFields[0];
    String recommendedUpdateTime = signedFields[1];
    String expirationTime = signedFields[2];

    this.tokenCreationTime = Long.valueOf(tokenCreationTime);
    this.recommendedUpdateTime = Long.valueOf(recommendedUpdateTime);
    this.expirationTime = Long.valueOf(expirationTime);
    this.productEndTime = productEndTime;
    this.productDescription = productDescription;
    this.messageToUser = messageToUser;
    this.signature = signature;

    this.computeDates();

    this.customerFullName = clientName;
    this.requestResult = successStatus;
    this.fromLocalStorage = true;
  }

  private SubscriptionToken( String requestResult ) {
    super();
    this.requestResult = requestResult;
  }

  /**
   * Parses the JSONObject received from the myJRebel server.
   */
  public SubscriptionToken( JSONObject respObj, String installInfo ) {
    super();

    this.installationInfo = installInfo;

    try {
      this.requestResult = JsonLicenseParser.getString(respObj, resultCodeKey);
      if (respObj.containsKey(messageToUserKey)) {
        this.messageToUser = JsonLicenseParser.getString(respObj, messageToUserKey);
      }
    } catch (Exception e) {
      this.requestResult = connectionFailedStatus;
    }
    
    if (this.isSuccess()) {
      this.tokenCreationTime = JsonLicenseParser.getLong(respObj, tokenCreationTimeKey);
      this.recommendedUpdateTime = JsonLicenseParser.getLong(respObj, recommendedUpdateTimeKey);
      this.expirationTime = JsonLicenseParser.getLong(respObj, expirationTimeKey);
      
      this.productEndTime = JsonLicenseParser.getLong(respObj, productEndTimeKey);
      this.productDescription = JsonLicenseParser.getString(respObj, productDescriptionKey);
      this.statisticsReportingMode = JsonLicenseParser.getString(respObj, statisticsReportingModeKey);
      
      this.computeDates();

      this.customerFullName = StringUtils.trimToEmpty(JsonLicenseParser.getString(respObj, customerFullNameKey));
      this.licenseType = StringUtils.trimToEmpty(JsonLicenseParser.getString(respObj, licenseTypeKey));
      this.signature = JsonLicenseParser.getBytes(respObj, signatureKey);
      this.randomnessFromServer = JsonLicenseParser.getBytes(respObj, randomnessKey);
      
      this.licenseFlags = StringUtils.trimToEmpty(JsonLicenseParser.getString(respObj, licenseFlagsKey));
      this.licenseFlagList = Arrays.asList( this.licenseFlags.split(",") );
    } else {
      this.randomnessFromServer = JsonLicenseParser.getBytes(respObj, randomnessKey);
      this.signature = JsonLicenseParser.getBytes(respObj, signatureKey);
    }
    
    if (this.isLimitExceeded()) {
      log.warnEcho("");
      log.warnEcho("!!! WARNING WARNING WARNING");
      log.warnEcho("");
      log.warnEcho("While requesting for a subscription token, the server responded that the limit is exceeded.");
      log.warnEcho("This means the server has already issued you too many subscription tokens that are not yet invalid.");
      log.warnEcho("Sending further tokens is blocked to prevent account abuse.");
      log.warnEcho("If you think this is an error, please contact support@vendor.example.");
      log.warnEcho("");
      log.warnEcho("!!! WARNING WARNING WARNING");
      log.warnEcho("");
    }
  }

  public final byte[] getSignature() {
    return this.signature;
  }

  public final Calendar getTokenCreationDate() {
    return this.expirationDate;
  }

  public final String getCustomerFullName() {
    return this.customerFullName;
  }

  public final Long getProductEndTime() {
    return productEndTime;
  }

  public final Long getExpirationTime() {
    return expirationTime;
  }

  public final String getProductDescription() {
    return productDescription;
  }

  public final String getMessageToUser() {
    return messageToUser;
  }

  public final boolean verifySignature() {

    String signedData = this.getSignedData();
    log.info("String signed by server (probably) was: '" + signedData + "'");
    try {
      boolean verified = SignatureVerifier.verify(signedData, this.signature);
      if (!verified) {
        log.info("Signature verification exception");
        return false;
      } else {
        log.info("Signature ok!");
        return true; 
      }
    } catch (Exception e) {
      log.error(e);
      return false;
    }
  }

  public final boolean isSuccess() {
    return successStatus.equals( this.requestResult );
  }

  private boolean isConnectionFailed() {
    return connectionFailedStatus.equals( this.requestResult );
  }
  
  public final boolean isInvalidAuthenticationToken() {
    return invalidAuthenticationTokenStatus.equals( this.requestResult );
  }
  
  public final boolean isNoActiveProduct() {
    return noActiveProductStatus.equals( this.requestResult );
  }
  
  public final boolean isLimitExceeded() {
    return limitExceededStatus.equals( this.requestResult );
  }
  
  public final boolean isInstallationSignatureError() {
    return installationSignatureErrorStatus.equals( this.requestResult );
  }
  
  public final boolean isCurrentlyValid() {

    try {
      if (!this.verifySignature()) {
        return false;
      } else {
        Calendar now = Calendar.getInstance();
        return now.before(this.expirationDate);
      }
    } catch (Exception despair) {
      return false;
    }
  }

  private boolean isPastRecommendedUpdate() {

    Calendar now = Calendar.getInstance();
    return now.after(this.recommendedUpdateDate);
  }

  public final String getSignedData() {

    return this.tokenCreationTime +
                ";" + this.recommendedUpdateTime +
                ";" + this.expirationTime +
                ";" + this.licenseFlags +
                ";" + this.licenseType +
                ";" + this.installationInfo +
                ";" + ByteUtils.toBase64String(randomnessFromServer);
  }
  
  private boolean hasLicenseServerFlag() {
    return hasFlag(licenseServerFlag);
  }

  private boolean hasSocialFlag() {
    return hasFlag(socialFlag);
  }

  private boolean hasFlag(String flagName) {
    if (this.licenseFlagList != null && this.licenseFlagList.contains(flagName)) {
      return true;
    }
    return false;
  }
  
  public final boolean isEvaluationLicense() {
    return evaluationLicense.equals( this.licenseType );
  }
  
  public final boolean isLimitedLicense() {
    return limitedLicense.equals( this.licenseType );
  }

  public final boolean isFullLicense() {
    return fullLicense.equals( this.licenseType );
  }

  public final String getStatisticsReportingMode() {
    return this.statisticsReportingMode;
  }
  
  public final LicenceType getLicenceType() {

    if (fullLicense.equals( this.licenseType )) {
      return LicenceType.FULL;
    } else if (limitedLicense.equals( this.licenseType )) {
      return LicenceType.PERSONAL;
    } else if (evaluationLicense.equals( this.licenseType )) {
      return LicenceType.EVALUATION;
    } else {
      return LicenceType.UNLICENSED;
    }
  }
  
  @Override
  public final String toString() {

    ToStringBuilder builder = new ToStringBuilder(this, ToStringStyle.DEFAULT_STYLE);
    builder.append("requestResult", this.requestResult);

    if (this.isSuccess()) {
      builder.append("tokenCreationTime", CalendarUtils.formatDate( this.tokenCreationDate ));
      builder.append("recommendedUpdateTime", CalendarUtils.formatDate( this.recommendedUpdateDate ));
      builder.append("expirationTime", CalendarUtils.formatDate( this.expirationDate ));
      builder.append("productEndTime", CalendarUtils.formatDate( this.productEndDate ));

      builder.append("customerFullName", this.customerFullName);
      if (!this.fromLocalStorage) {
        builder.append("randomnessFromServer", ByteUtils.toBase64String(this.randomnessFromServer));
      }

    }

    return builder.toString();
  }
  
  private void computeDates() {

    this.tokenCreationDate = CalendarUtils.calendarFromMillis(this.tokenCreationTime);
    this.recommendedUpdateDate = CalendarUtils.calendarFromMillis(this.recommendedUpdateTime);
    this.expirationDate = CalendarUtils.calendarFromMillis(this.expirationTime);
    this.productEndDate = CalendarUtils.calendarFromMillis(this.productEndTime);
  }

  /**
   * Creates a {@link SubscriptionToken} from stored signed subscription data, loading the stored
   * signature from "local storage".
   */
  public static SubscriptionToken loadStoredToken() {

    String signedSubscriptionData = LicenseStore.getSubscriptionToken();
    byte[] subscriptionSignature = LicenseStore.getSubscriptionTokenSignature();
    String clientName = LicenseStore.getSubscriptionOwner();
    Long productEndTime = LicenseStore.getSubscriptionProductEnd();
    String messageToUser = LicenseStore.getMessageToUser();
    String productDescription = LicenseStore.getSubscriptionProductDescription();
    if ( signedSubscriptionData != null && subscriptionSignature != null ) {
      SubscriptionToken storedToken = new SubscriptionToken( signedSubscriptionData, clientName,
              productEndTime, productDescription, messageToUser, subscriptionSignature );
      if ( !storedToken.verifySignature() ) {
        log.warn("Signature of subscription token read from local storage did not pass verification");
        return null;
      }
      log.trace("Signature of subscription token read from local storage is OK");
      return storedToken;
    } else {
      return null;
    }
  }

}
