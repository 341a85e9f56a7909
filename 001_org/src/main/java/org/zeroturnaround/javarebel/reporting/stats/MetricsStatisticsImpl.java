/*
 * Implements `MetricsStatistics` mostly by delegating to a `RedeployStats` instance for one base
 * directory. Container usage is delegated to a `UsedContainerManager`, and both it and the stat
 * listeners share the preferences for that directory. `initStatsListeners` wires the container,
 * debugger and Spring listeners into the redeploy stats, so it must run before those listeners can
 * record anything.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import com.talnolio.javarebel.conf.RebelConf;

import java.io.File;
import java.util.List;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics.Daily;

public class MetricsStatisticsImpl implements MetricsStatistics {
  private static final String PREF_KEY_USED_CONTAINERS = "used_containers";

  private final UsedContainerManager usedContainerManager;
  private final RedeployStats redeployStats;
  private final Preferences prefs;

  /**
   * Writing to the redeploy history is enabled by default.
   */
  public MetricsStatisticsImpl(File baseDir) {
    this(baseDir, true);
  }

  /**
   * The preferences come from the same base directory as the redeploy stats, so the container
   * manager and the listeners share that store.
   */
  public MetricsStatisticsImpl(File baseDir, boolean enableWriting) {
    prefs = PreferencesFactory.getInstance(baseDir);
    usedContainerManager = new UsedContainerManager(prefs);
    redeployStats = new RedeployStats(baseDir, enableWriting);
  }

  public void initStatsListeners() {
    redeployStats.initStatsListeners(usedContainerManager.createListener(), new DebuggerStatsListener(prefs), new SpringStatsListener(prefs));
  }
  
  @Override
  public float getRedeployLengthInSeconds() {
    // The value comes from the configured turnaround time in `RebelConf`, not from the recorded
    // redeploys; the int is widened to float.
    return getTurnaroundTime();
  }

  @Override
  public int getRedeployCountLast30Days() {
    return redeployStats.getRedeployCountLast30Days();
  }

  @Override
  public int getRedeployCountLast365Days() {
    return redeployStats.getRedeployCountLast365Days();
  }

  public void writeStartup(boolean isLegacyCore) {
    redeployStats.writeStartup(isLegacyCore);
  }

  @Override
  public long getLastRedeployTime() {
    return redeployStats.getLastRedeployTime();
  }

  @Override
  public int getHistoryLengthInDays() {
    return redeployStats.getHistoryLengthInDays();
  }

  @Override
  public long getFirstSavedRedeploy() {
    return redeployStats.getFirstSavedRedeploy();
  }

  @Override
  public int getTurnaroundTime() {
    return RebelConf.turnaroundTime();
  }

  @Override
  public long getTotalRedeployCount() {
    return redeployStats.getTotalRedeployCount();
  }

  @Override
  public long getTimeToReadRedeployStats() {
    return redeployStats.getTimeToReadRedeployStats();
  }

  @Override
  public long getRedeployCountThisHeartbeatInterval() {
    return redeployStats.getRedeployCountThisHeartbeatInterval();
  }

  @Override
  public void writeHeartbeat() {
    redeployStats.writeHeartbeat();
  }

  /**
   * The reload time is always recorded; a line listing the modules is written only when `modules`
   * is non-null.
   */
  @Override
  public void writeReload(String[] modules, boolean isGriffin) {
    redeployStats.writeAndRegisterReloadTime(isGriffin);
    if (modules != null) {
      redeployStats.writeReloadLine(modules);
    }
  }

  @Override
  public void updateAppInfo() {
    redeployStats.updateAppInfo();
  }

  @Override
  public void clearUsedContainers() {
    // The preferences are looked up again from the redeploy stats' base directory, and the
    // used-containers key is removed from them.
    Preferences prefs = PreferencesFactory.getInstance(redeployStats.getBaseDir());
    prefs.remove(PREF_KEY_USED_CONTAINERS);
  }

  @Override
  public String[][] getUsedContainers() {
    return usedContainerManager.getUsedContainers();
  }
  
  /**
   * Delegates to the daily stats kept by `RedeployStats`, passing the start date as a string and
   * the end as a long.
   */
  public List<Daily> getDailyStatistics(String sinceDate, long untilDate) {
    return redeployStats.getDailyStats().getDailyStatsSince(sinceDate, untilDate);
  }

}
