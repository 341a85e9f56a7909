/*
 * Base for events that carry usage statistics: it merges license and IDE details, the shared
 * JVM/OS properties and figures from MetricsStatistics into one property set. Which license keys
 * appear depends on the license source code, whether an e-mail is present and whether the license
 * comes through remoting. Subclasses call this loadValues and merge their own values after it.
 * Times are written in UTC at second precision by toUtcTimeString.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.StatisticsNormalizationUtil;
import org.zeroturnaround.javarebel.reporting.VMUtil;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public abstract class StatisticsMessage extends ReportMessage {

  protected final MetricsStatistics statistics;

  public StatisticsMessage(String name, MessageType type, Licensing.SDKLicenseInfo info, UserMetadata userMetadata, JRebelMetadata jRebelMetadata, MetricsStatistics metricStats) {
    super(name, type, info, userMetadata, jRebelMetadata);
    this.statistics = metricStats;
  }

  @Override
  protected ValueCollection loadValues() {
    // The three groups appear in this order in the output, and a later group wins on any shared
    // key.
    return ValueCollection.merge(licenceAndJvmValues(), systemPropertyValues(), statisticsValues());
  }

  private ValueCollection licenceAndJvmValues() {
    ValueCollection values = new ValueCollection();
    values.add("guid", info.getGuid());

    // Order id and seat count are reported only together with an e-mail; unlimited seats are sent
    // as the string "unlimited", otherwise as the seat number.
    if (info.getEMail() != null) {
      values.add("email", info.getEMail());
      if (info.getOrderId() != null) {
        values.add("order-id", info.getOrderId());
      }
      values.add("seat-count", info.areSeatsUnlimited() ? "unlimited" : Integer.valueOf(info.getNumberOfSeats()));
    }

    // Names are sent only when both parts are non-blank.
    if (!isBlank(info.getFirstName()) && !isBlank(info.getLastName())) {
      values.add("$first_name", info.getFirstName());
      values.add("$last_name", info.getLastName());
    }

    values.add("license-source", info.getSourceAsString());
    // The activation time is added only when isEval holds and a timestamp exists.
    if (isEval() && info.getActivationTimestamp() != null) {
      values.add("activated", info.getActivationTimestamp());
    }
    if (!isBlank(info.getZeroIds())) {
      values.add("zero-ids", info.getZeroIds());
    }

    values.add("jrebel-core", jRebelMetadata.core);
    values.add("jrebel-version", jRebelMetadata.version);
    values.add("user-name", userMetadata.rebelUser);

    values.add("license-remoting", info.isLicenseSourceRemoting());

    // Remoting licenses take the IDE name from the license and report PaaS, Docker and Vagrant
    // flags; otherwise IDE details come from user metadata and startup-mode is "ide" or
    // "standalone" depending on whether an IDE name is set.
    if (info.isLicenseSourceRemoting()) {
      values.add("ide", StatisticsNormalizationUtil.normalizeIdeName(info.getIde()));

      values.add("startup-mode", "remoting");
      addPaasProviderValues(values);
      values.add("remote.docker", VMUtil.runsInDocker());
      values.add("remote.vagrant", VMUtil.isVagrantDetected());

    } else {
      values.add("ide", StatisticsNormalizationUtil.normalizeIdeName(userMetadata.ide));
      values.add("ide-product", userMetadata.ideProduct);
      values.add("ide-version", userMetadata.ideVersion);
      values.add("ide-plugin-version", userMetadata.idePluginVersion);
      if (isBlank(userMetadata.ide)) {
        values.add("startup-mode", "standalone");
      } else {
        values.add("startup-mode", "ide");
      }
    }

    // Source 1 reports the authentication code and licensee name; every other source reports
    // expiry and organization, with a null validUntil sent as "perpetual".
    if (info.getLicenseSource() == 1) {
      values.add("myjrebel-authentication-code", info.getMyJRebelAuthenticationCode());
      values.add("myjrebel-full-name", info.getLicenseeName());
    } else {
      values.add("valid-until", String.valueOf(info.getValidUntil() == null ? "perpetual" : toUtcTimeString(info.getValidUntil().getTimeInMillis())));
      values.add("organization", info.getLicenseeOrganization());
    }

    // For source 3, token types 0 and 1 get fixed labels and any other value falls back to the
    // license's type string; server version and GUID are added only when non-blank.
    if (info.getLicenseSource() == 3) {
      if (info.getLsTokenType() == 0) {
        values.add("license-type", "FLOATING");
      } else if (info.getLsTokenType() == 1) {
        values.add("license-type", "MANAGED");
      } else {
        values.add("license-type", info.getTypeAsString());
      }

      if (!isBlank(info.getLicenseServerVersion())) {
        values.add("license-server-version", info.getLicenseServerVersion());
      }
      if (!isBlank(info.getLicenseServerGuid())) {
        values.add("license-server-guid", info.getLicenseServerGuid());
      }
      values.add("license-server.offline-seat", info.isOfflineLease());
    } else {
      values.add("license-type", info.getTypeAsString());
    }
    // uid, with "UNKNOWN" as fallback, is omitted for sources 1 and 3.
    if (!(info.getLicenseSource() == 3 || info.getLicenseSource() == 1)) {
      values.add("uid", info.getUid() != null ? info.getUid() : "UNKNOWN");
    }

    return values;
  }

  private ValueCollection statisticsValues() {
    ValueCollection values = new ValueCollection();

    values.add("history-length-in-days", String.valueOf(statistics.getHistoryLengthInDays()));

    // time and redeploy counts
    values.add("redeploy-duration-seconds", String.valueOf(statistics.getRedeployLengthInSeconds()));
    // Hours saved = redeploy count × redeploy length in seconds / 3600; e.g. 120 redeploys of 90 s
    // give 10800 / 3600 = "3.0".
    values.add("hoursSavedLast30Days", String.valueOf((statistics.getRedeployCountLast30Days()
        * statistics.getRedeployLengthInSeconds()) / 3600.0F));
    values.add("hoursSavedLast365Days", String.valueOf((statistics.getRedeployCountLast365Days()
        * statistics.getRedeployLengthInSeconds()) / 3600.0F));
    values.add("redeploy-count-last-30-days", String.valueOf(statistics.getRedeployCountLast30Days()));
    values.add("redeploy-count-last-365-days", String.valueOf(statistics.getRedeployCountLast365Days()));
    long lastRedeployTime = statistics.getLastRedeployTime();
    // A non-positive last redeploy time means none was recorded, so reload.latest-time is omitted.
    if (lastRedeployTime > 0L) {
      values.add("reload.latest-time", toUtcTimeString(lastRedeployTime));
    }

    // container usage
    String[][] usedContainers = statistics.getUsedContainers();
    // Only the first container row is reported, reading its name from index 0 and its version from
    // index 1.
    if (usedContainers.length > 0) {
      values.add("app-server", usedContainers[0][0]);
      values.add("app-server-version", usedContainers[0][1]);
    }


    return values;
  }

  /**
   * Unlike ReportMessage's timestamps this has no milliseconds and no trailing Z; the Long is
   * formatted as epoch milliseconds.
   */
  public static String toUtcTimeString(long timeIntMsec) {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

    return sdf.format(Long.valueOf(timeIntMsec));
  }

  private void addPaasProviderValues(ValueCollection values) {
    String platformName;
    // If a security manager blocks the read, no PaaS key is added.
    try {
      platformName = System.getProperty("rebel.cloud.platform");
    } catch (SecurityException e) {
      // property not readable, platform unknown
      return;
    }
    if (platformName == null) {
      return;
    }

    // Matches by prefix, so names with suffixes still count; an unrecognized name adds nothing.
    if (platformName.startsWith("cloudfoundry")) {
      values.add("paas.cloud-foundry", Boolean.TRUE);
    } else if (platformName.startsWith("openshift")) {
      values.add("paas.openshift", Boolean.TRUE);
    } else if (platformName.startsWith("hana")) {
      values.add("paas.hana-cloud", Boolean.TRUE);
    }

  }

}
