/*
 * Builds the daily "stats" report message by merging the values from the parent class with one
 * day's counters, the per-container timing figures, feature and tool stats drawn from shared
 * preferences, and failover flags. The caller supplies the day's `Daily` record, the used
 * containers, the total reload and startup counts, and the preferences store. `loadValues` runs
 * `statsValues`, which reads the `daily` record, `statistics`, `info` and `preferences` to fill a
 * `ValueCollection`. Building the values also writes to preferences: the first-stats flag is
 * switched on as a side effect.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.util.BooleanPreference;
import org.zeroturnaround.javarebel.preferences.util.PreferenceAdapterFactory;
import org.zeroturnaround.javarebel.reporting.DebuggerUtil;
import org.zeroturnaround.javarebel.reporting.FirstReloadUtil;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.OptimizerUtil;
import org.zeroturnaround.javarebel.reporting.RemoteStatsUtil;
import org.zeroturnaround.javarebel.reporting.XRebelUtil;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage.ValueCollection;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.DailyStats;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics.Daily;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics.DailyStatType;
import org.zeroturnaround.javarebel.reporting.stats.SpringStatsListener;

public final class StatsMessage extends StatisticsMessage {

  /**
   * The single day this message reports on; it supplies the date, the per-type counters and the
   * extra properties copied into the message.
   */
  private final Daily daily;
  private final Preferences preferences;
  private final PreferenceAdapterFactory preferenceAdapter;
  private final String[][] usedContainers;
  private final long reloadCount;
  private final long startupCount;

  public StatsMessage(SDKLicenseInfo info, final Daily daily, final String[][] usedContainers, long reloadCount, long startupCount, UserMetadata userMetadata,
                      JRebelMetadata jRebelMetadata, final Preferences preferences, MetricsStatistics statistics) {
    super("stats", MessageType.Stats, info, userMetadata, jRebelMetadata, statistics);
    this.daily = daily;
    this.usedContainers = usedContainers;
    this.reloadCount = reloadCount;
    this.startupCount = startupCount;
    this.preferences = preferences;
    // Wraps the same preferences store in a `PreferenceAdapterFactory`, so the typed helpers
    // (`getBooleanPref`, `getLongPref`) and `RemoteStatsUtil` read and write the store this
    // message was given.
    this.preferenceAdapter = new PreferenceAdapterFactory() {
	    @Override
	    public Preferences getPrefs() {
		    return StatsMessage.this.preferences;
	    }
    };
  }

  @Override
  protected ValueCollection loadValues() {
    // The parent's values come first and the stats-specific values are merged after them.
    return ValueCollection.merge(super.loadValues(), statsValues());
  }

  private ValueCollection statsValues() {
    ValueCollection values = new ValueCollection();
    values.add("started", String.valueOf(Boolean.TRUE));
    values.add("stats.for-date", getUTCTimestampFor(daily.getDate(), DailyStats.DATE_FORMAT));
    // This uses the parent's timestamp on purpose, because this class overrides `getTimestamp` to
    // return the end of the reported day instead.
    values.add("stats.latest-time", super.getTimestamp());
    values.add("app-size.reloadable-classes", daily.getStat(DailyStatType.RELOADABLE_CLASSES));
    values.add("app-size.max-heap-size", daily.getStat(DailyStatType.MAX_HEAP_SIZE));
    values.add("app-size.max-memory-used", daily.getStat(DailyStatType.MAX_MEMORY_USED));
    values.add("reload.count-griffin", daily.getStat(DailyStatType.RELOAD));
    values.add("startup.count-griffin", daily.getStat(DailyStatType.STARTUP));
    values.add("reload.count-legacy", daily.getStat(DailyStatType.LEGACY_RELOAD));
    values.add("startup.count-legacy", daily.getStat(DailyStatType.LEGACY_STARTUP));

    values.add("reload.count", daily.getStat(DailyStatType.RELOAD) + daily.getStat(DailyStatType.LEGACY_RELOAD));
    // The running totals passed to the constructor are reported beside the per-day sums above.
    values.add("reload.count-total", String.valueOf(reloadCount));
    values.add("startup.count", daily.getStat(DailyStatType.STARTUP) + daily.getStat(DailyStatType.LEGACY_STARTUP));
    values.add("startup.count-total", String.valueOf(startupCount));

    // Log level
    values.add("log.agent.level", jRebelMetadata.logLevel);

    values.add("startup.time-to-read-redeploy-stats", statistics.getTimeToReadRedeployStats());
    values.add("reload-count-griffin", daily.getStat(DailyStatType.RELOAD));
    values.add("startup-count-griffin", daily.getStat(DailyStatType.STARTUP));
    values.add("reload-count-legacy", daily.getStat(DailyStatType.LEGACY_RELOAD));
    values.add("startup-count-legacy", daily.getStat(DailyStatType.LEGACY_STARTUP));

    // The deploy and restart timing figures are added only when at least one container is recorded
    // and the first container's first entry is exactly "TOMCAT". A null or empty `usedContainers`
    // skips this block.
    if((usedContainers != null && usedContainers.length > 0) && ("TOMCAT".equals(usedContainers[0][0]))) {
      values.add("average-time-by-deploy", daily.getAverageTimeByDeploy());
      values.add("average-time-by-restart", daily.getAverageTimeByStart());
      values.add("time-saved-by-deploy", daily.getAverageTimeSavedByDeploy());
      values.add("time-saved-by-restart", daily.getAverageTimeSavedByStart());
      values.add("development-pattern", daily.getDevelopmentPattern());
    }

    // Arbitrary daily properties and the feature maps below are copied in key by key, after the
    // fixed keys.
    for (Map.Entry<String, String> e : daily.getProperties().entrySet()) {
        values.add(e.getKey(), e.getValue());
    }

    for (Map.Entry<String, String> e : FirstReloadUtil.createPropertiesForStatsMessage(statistics, preferences).entrySet()) {
        values.add(e.getKey(), e.getValue());
    }

    for (Map.Entry<String, String> e : SpringStatsListener.getSpringStats(preferences).entrySet()) {
        values.add(e.getKey(), e.getValue());
    }
    
    for (Map.Entry<String, String> e : XRebelUtil.getXRebelStats(preferences).entrySet()) {
        values.add(e.getKey(), e.getValue());
    }
    
    for (Map.Entry<String, String> e : DebuggerUtil.getDebuggerStats(preferences).entrySet()) {
        values.add(e.getKey(), e.getValue());
    }
    
    String eclipseOptVesion = OptimizerUtil.getEclipseOptimizerVersion();
    if (eclipseOptVesion != null) {
        values.add("tools.optimizer-for-eclipse", eclipseOptVesion);
    }
    
    String intellijOptVesion = OptimizerUtil.getIntellijOptimizerVersion();
    if (intellijOptVesion != null) {
        values.add("tools.optimizer-for-intellij", intellijOptVesion);
    }

    // The IDE project count is not sent for remoting license sources; for other sources it
    // defaults to "0" when the preference is unset.
    if (!info.isLicenseSourceRemoting()) {
        values.add("ide.projects-with-jrebel", preferences.get("ide.projects-with-jrebel", "0"));
    }

    String rebelXmlGeneratedBy = preferences.get("rebel-xml.generated-by");
    if (rebelXmlGeneratedBy != null) {
        values.add("rebel-xml.generated-by", rebelXmlGeneratedBy);
    }

    for (Map.Entry<String, Object> e : RemoteStatsUtil.getStats(preferenceAdapter).entrySet()) {
        values.add(e.getKey(), e.getValue());
    }

    String startupScenario = preferences.get("ide.startup-scenario");
    if (startupScenario != null) {
        values.add("ide.startup-scenario", startupScenario);
    }
    
    // The flag's default is false, so the first stats message built from a fresh store passes this
    // check.
    BooleanPreference statsIsFirstSent = preferenceAdapter.getBooleanPref("stats.is-first.sent", false);
    if (!statsIsFirstSent.getValue() && !info.isLicenseSourceRemoting()) {
        // sent only once, and only for non-remoting license sources
        statsIsFirstSent.setValue(true);
        // The flag is set to true before the key is added, so later messages built from the same
        // store skip this key.
        values.addTrackOnly("stats.is-first", true);
    }
    
    // license source 3: failover
    if (info.getLicenseSource() == 3) {
        addFailoverValues(values);
    }

    return values;
  }

  @Override
  public String getTimestamp() {
    // Reports the last millisecond of the day in UTC. For example, a date D gives
    // "DT23:59:59.999Z".
    return daily.getDate() + "T23:59:59.999Z";
  }

    /**
     * Each flag tests a rolling 24-hour window back from now, not a calendar day. If failover was
     * configured 3 hours ago, then 10,800,000 ms < 86,400,000 ms, so the flag is true. An unset
     * timestamp defaults to 0, which lies far outside the window, so the flag is false.
     */
    private void addFailoverValues(ValueCollection values) {
        long now = System.currentTimeMillis();
        long day = TimeUnit.DAYS.toMillis(1);

        long lastTimeFailoverConfigured = preferenceAdapter.getLongPref("license-server.failover-configured.timestamp", 0L).getValue();
        long lastTimeFailoverUsed = preferenceAdapter.getLongPref("license-server.failover-used.timestamp", 0L).getValue();

        boolean isConfiguredToday = (now - lastTimeFailoverConfigured) < day;
        boolean isUsedToday = (now - lastTimeFailoverUsed) < day;

        values.add("license-server.failover-configured", isConfiguredToday);
        values.add("license-server.failover-used", isUsedToday);
    }

}
