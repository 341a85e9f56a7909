/*
 * Builds and sends a satisfaction-survey response and decides when the survey may be shown. The
 * decision side is static: an installation GUID is mapped to a day group of 1 to 180 and to
 * subgroup A or B, and the survey is shown only inside a 30-day window starting at that day of the
 * current half-year, and only when the user has not recently submitted or seen it. When the user
 * submits, report stores the score and times in preferences and gathers license, version and usage
 * statistics into a JSON payload. It then Base64-encodes the payload and opens it as a query
 * parameter in the external browser.
 */
package org.zeroturnaround.jrebel.client.metrics;

import com.talnolio.jrebel.ide.common.CoreType;
import com.talnolio.jrebel.ide.common.IDEType;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.jetbrains.annotations.NotNull;
import org.json.simple.JSONObject;
import org.zeroturnaround.javarebel.reporting.model.impl.StatisticsMessage;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.SDKLicenceInfoProvider;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.util.LongPreference;
import org.zeroturnaround.javarebel.reporting.Metrics;
import org.zeroturnaround.javarebel.reporting.MetricsBuilder;
import org.zeroturnaround.javarebel.reporting.MetricsExecutor;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.client.stats.TimeAmount;
import org.zeroturnaround.jrebel.ide.common.utils.PrettyPrint;

/**
 * Instances hold only the IDE and core type, which are used just to fill the metadata of the
 * statistics message; all scheduling logic is static.
 */
public final class NPSSender {
  
  /**
   * A gets showing time "0" and a 10-second reschedule delay; B gets "1" and one hour.
   */
  public enum SubGroup {
    A, B; 
  }
  
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(NPSSender.class);
  
  private final IDEType ide;
  private final CoreType core;
  
  private static final PreferencesWrapper prefs = PreferencesWrapper.getInstance();
  
  /**
   * A stored value of 0 means no first activation time has been recorded yet.
   */
  private static final LongPreference PREF_FIRST_ACTIVATION_TIME = prefs.getLongPref("ide.nps.first-activation-time", 0L);
  
  public NPSSender(IDEType ide, CoreType core) {
    this.ide = ide;
    this.core = core;
  }
  
  /**
   * The subgroup comes from the stored installation GUID, while the user id and email sent come
   * from the last licensing status.
   */
  public void report(int rating, int activeRemoteServerCount, String urlInfix) {
    String guid = prefs.getStringPref("jr_installation_guid", null).getValue();
    report(rating, getSubGroup(guid), activeRemoteServerCount, urlInfix, Watcher.getLastLicensingStatus());
  }
  
  /**
   * Updates the stored score, showing time and submit time before the payload is built, so
   * shouldShowForGuid later sees the new submit time.
   */
  protected void report(int rating, SubGroup subGroup, int activeRemoteServerCount, String urlInfix, LicensingStatus licenseStatus) {
    log.debug("onSubmit()");
    log.debug("rating " + rating);
    log.debug("submitted-time " + StatisticsMessage.toUtcTimeString(NPSStartup.CLOCK.currentTimeMillis()));
    log.debug("showingtime " + getShowingTime(subGroup));
    log.debug("showing count " + prefs.getIntegerPref("nps.showing-count", 0).getValue());
    
    NPSStartup.onSubmit();
    
    prefs.getIntegerPref("nps.score", 0).setValue(rating);
    prefs.getStringPref("nps.showing-time", null).setValue(getShowingTime(subGroup));
    prefs.getLongPref("nps.time-submitted", 0L).setValue(NPSStartup.CLOCK.currentTimeMillis());
    
    String guid = null;
    String email = null;
    if (licenseStatus != null && licenseStatus.license != null) {
      guid = licenseStatus.license.getGuid();
      email = licenseStatus.license.getEMail();
    }

    JSONObject json = new JSONObject();
    json.put("product", "jrebel");
    // Sent in seconds, while the stored submit time stays in milliseconds.
    json.put("last_surveyed", NPSStartup.CLOCK.currentTimeMillis() / 1000);
    json.put("score", rating);
    if (guid != null) {
      json.put("zt_user_id", guid);
    }
    if (email != null) {
      json.put("email", email);
    }
    json.put("properties", getOptionalProperties(licenseStatus, subGroup, activeRemoteServerCount));
    
    String jsonString = json.toJSONString();
    // The bytes use the platform default charset.
    String base64String = Base64.encodeBase64String(jsonString.getBytes());
    
    log.debug("jsonString " + jsonString);
    log.debug("base64 " + base64String);
    
    String baseUrl = null;
    // The test-storage flag picks the staging endpoint; urlInfix is inserted between the base path
    // and the payload query.
    if (NPSStartup.isUsingTestStorage()) {
      log.debug("using devel endpoint");
      baseUrl = "https://api-staging.talnolio.com/event/nps/";
    } else {
      baseUrl = "https://api.talnolio.com/event/nps/";
    }
    JRebelClientAdapter.getInstance().openUrlInExternalBrowser(baseUrl + urlInfix + "?payload=" + base64String);
  }

  /**
   * License statistics are added only when a license exists; "uses-remote" is added only for a
   * positive count and is absent otherwise.
   */
  private Map<String, Object> getOptionalProperties(LicensingStatus licenseStatus, SubGroup subGroup, int activeRemoteServerCount) {
    JRebelClientSettings settings = JRebelClientAdapter.getInstance().getClientSettings();
    
    Map<String, Object> propertiesMap = new HashMap<String, Object> ();
    
    if (licenseStatus != null && licenseStatus.license != null) {
      fillWithStats(propertiesMap, licenseStatus.license);
    }
    
    propertiesMap.put("customer-age_amount", getCustomerAgeInDays());
    // when showing notification
    propertiesMap.put("notification-showing-time_amount", getShowingTime(subGroup));
    propertiesMap.put("jrebel-version", settings.getProperty(JRebelClientSettings.PROPERTY_REBEL_VERSION));
    propertiesMap.put("ide-plugin-version", settings.getProperty(JRebelClientSettings.PROPERTY_REBEL_ENV_IDE_PLUGIN_VERSION));
    if (activeRemoteServerCount > 0) {
      propertiesMap.put("uses-remote", true);
    }
    
    return propertiesMap;
  }
  
  /**
   * Returns 0 when no first-install timestamp is stored; otherwise the elapsed milliseconds are
   * converted to days through TimeAmount and cast to int.
   */
  private int getCustomerAgeInDays() {
    long firstInstall = JRebelClientSettings.getFirstInstallTimestamp();
    if (firstInstall != 0L) {
      return (int) TimeAmount.milliseconds(NPSStartup.CLOCK.currentTimeMillis() - firstInstall).toDays();
    }
    return 0;
  }
  
  /**
   * @param json properties is put here
   */
  private void fillWithStats(Map<String, Object> json, @NotNull final Licensing.SDKLicenseInfo license) {
    Preferences preferences = PreferencesWrapper.getInstance().getPrefs();
    // This executor's start() does nothing; it is passed only because the builder requires one,
    // and the message is created directly below.
    MetricsExecutor executor = new MetricsExecutor(0, 0L) {
      @Override
      public void start() {
      }
    };
    // Only the IDE and core names are set; the other metadata fields stay null.
    UserMetadata userMetadata = new UserMetadata(null, getIDE(), null, null, null);
    JRebelMetadata jRebelMetadata = new JRebelMetadata(getCore(), null, null, null);
    SDKLicenceInfoProvider infoProvider = new SDKLicenceInfoProvider() {
      @Override
      public Licensing.SDKLicenseInfo getLicenceInfo() {
        return license;
      }
    };
    Metrics metrics = MetricsBuilder.getInstance(preferences, executor, userMetadata, jRebelMetadata, infoProvider, MetricsStatisticsProvider.getInstance()).build();
    ReportMessage message = metrics.createStatsMessage();
    Map<String, Object> properties = message.getProperties();
    // Whitelisted keys are copied as they are; from the "zero-ids" list only the first element is
    // kept, under the key "zeroid", and an empty list adds nothing.
    for (String key : properties.keySet()) {
      if (include(key)) {
        json.put(key, properties.get(key));
      } else if ("zero-ids".equals(key) && properties.get(key) instanceof List<?>) {
        // obtain just one
        @SuppressWarnings("unchecked")
        List<Object> zeroidList = (List<Object>) properties.get(key);
        if (zeroidList.size() > 0) {
          json.put("zeroid", zeroidList.get(0));
        }
      }
    }
  }

  /**
   * Returns null for any core type other than the two mapped here.
   */
  private String getCore() {
    switch (core) {
      case LEGACY:
        return "legacy-core";
      case JREBEL6:
        return "jrebel6-core";
      default:
        return null;
    }
  }

  /**
   * Returns null for any IDE type other than the three mapped here.
   */
  private String getIDE() {
    switch (ide) {
      case ECLIPSE:
        return "eclipse";
      case INTELLIJ:
        return "intellij";
      case NETBEANS:
        return "netbeans";
      default:
        return null;
    }
  }
  
  /**
   * Accepts the seven listed keys exactly, plus any key starting with "frameworks.".
   */
  private static boolean include(String key) {
    List<String> acceptedKeys = Arrays.asList("app-server", "ide", "jrebel-core", "jvm-vendor", "jvm-version", "license-type", "os-name");
    if (acceptedKeys.contains(key)) {
      return true;
    }
    return key.startsWith("frameworks.");
  }
  
  /**
   * Rejects a null GUID, a submit within the last 180 days (day 180 itself counts), and a showing
   * within the last 14 days. A lastSubmitTime of 0 gives a very large gap, so it passes. Only then
   * is the day group checked against today's day in the half-year.
   */
  public static boolean shouldShowForGuid(String guid, long lastSubmitTime, long lastShowTime) {
    if (guid == null) {
      log.debug("guid is missing");
      return false;
    }
    long millis = NPSStartup.CLOCK.currentTimeMillis();
    if (TimeAmount.milliseconds(millis - lastSubmitTime).toDays() <= 180) {
      log.debug("already shown in current period");
      return false;
    }
    if (TimeAmount.milliseconds(millis - lastShowTime).toDays() < 14) {
      // was shown in last 14 days, not proper
      log.debug("already shown in last 2 weeks");
      return false;
    }
    boolean ret = inGroup(getDayGroup(guid), getDayInPeriod(millis));
    log.debug("is in NPS group: {}", ret);
    return ret;
  }
  
  /**
   * Day 1 is the first day of the period; for example, July 10 gives 1 + 9 = 10.
   */
  public static int getDayInPeriod(long millis) {
    return 1 + (int) TimeAmount.milliseconds(millis - getCurrentPeriodStart(millis)).toDays();
  }
  
  /**
   * Returns midnight on January 1 for January to June and midnight on July 1 for July to December,
   * in the default time zone. Calendar months are zero-based, so 6 means July.
   */
  protected static long getCurrentPeriodStart(long millis) {
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(millis);
    
    int currentMonth = cal.get(Calendar.MONTH);
    if (currentMonth >= 6) {
      cal.set(Calendar.MONTH, 6);
    } else {
      cal.set(Calendar.MONTH, 0);
    }
    cal.set(Calendar.DAY_OF_MONTH, 1);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    cal.set(Calendar.HOUR_OF_DAY, 0);
    
    return cal.getTimeInMillis();
  }
  
  /**
   * The GUID must decode to at least four bytes, because getInt reads the first four as a
   * big-endian int. i % 180 lies in -179..179, so the result lies in 1..180.
   */
  public static int getDayGroup(String guid) {
    byte[] bytes = Base64.decodeBase64(guid.getBytes());
    int i = ByteBuffer.wrap(bytes).getInt();
    return Math.abs(i % 180) + 1;
  }
  
  public static SubGroup getSubGroup(String guid) {
    if (guid == null) {
      log.debug("guid is null. SubGroup B");
      return SubGroup.B;
    }
    byte[] bytes = Base64.decodeBase64(guid.getBytes());
    // The first decoded byte is signed, but the even test works for negative values too. A GUID
    // that decodes to one byte or none falls to B.
    if ((bytes.length > 1) && (bytes[0] % 2 == 0)) {
      log.debug("SubGroup A");
      return SubGroup.A;
    }
    log.debug("SubGroup B");
    return SubGroup.B;
  }
  
  /**
   * The window is 30 days starting at myDay and wraps past day 180. For myDay 170, day 175 passes
   * directly; day 10 gives 190 < 200 and passes; day 20 gives 200, which is not below 200, so it
   * fails.
   */
  protected static boolean inGroup(int myDay, int currentDay) {
    log.debug("inGroup myDay={}, currentDay={}", myDay, currentDay);
    if (currentDay >= myDay && currentDay < myDay + 30) {
      return true;
    } else if (currentDay < myDay) {
      return (currentDay + 180) < myDay + 30;
    }
    return false;
  }
  
  public static String getShowingTime(SubGroup subGroup) {
    switch (subGroup) {
    case A: return "0";
    case B: return "1";
    default:
      return null;
    }
  }
  
  /**
   * Returns -1 when no delay is assigned to the subgroup.
   */
  public static long getRescheduleDelay(SubGroup subgroup) {
    TimeAmount delay = null;
    switch (subgroup) {
    case A:
      delay = TimeAmount.seconds(10);
      break;
    case B:
      delay = TimeAmount.hours(1);
      break;
    }
    if (delay != null) {
      return delay.toMilliseconds();
    }
    return -1;
  }
  
  /**
   * Uses the license's valid-from date unless it is a server license or the date is not after the
   * epoch. Otherwise it falls back to the stored first activation time, recording the current time
   * when none is stored and the status is valid, and returns 0 in that case.
   */
  public static long timeFromActivation(LicensingStatus status) {
    if (status.license != null && status.license.getValidFrom() != null) {
      if (status.hasServerLicense()) {
        log.debug("Is server license, can't use for checking valid from");
      } else {
        long ms = status.license.getValidFrom().getTimeInMillis();
        if (ms > 0) {
          long timePassed = NPSStartup.CLOCK.currentTimeMillis() - ms;
          log.debug("time since license validfrom {}", PrettyPrint.duration(timePassed));
          return timePassed;
        }
      }
    }
    log.debug("cannot get activation time from license");
    
    long firstActivation = PREF_FIRST_ACTIVATION_TIME.getValue();
    log.debug("{} {}", PREF_FIRST_ACTIVATION_TIME, firstActivation);
    if (firstActivation == 0L) {
      if (status.isValid()) {
        saveFirstActivationTime(NPSStartup.CLOCK.currentTimeMillis());
      }
      return 0L;
    }
    long timePassed = NPSStartup.CLOCK.currentTimeMillis() - firstActivation;
    log.debug("time since first activation {}", PrettyPrint.duration(timePassed));
    return timePassed;
  }
  
  /**
   * Writes only when no value is present, so the first recorded timestamp is never overwritten.
   */
  public static void saveFirstActivationTime(long timestamp) {
    if (!PREF_FIRST_ACTIVATION_TIME.isPresent()) {
      PREF_FIRST_ACTIVATION_TIME.setValue(timestamp);
    }
  }

}
