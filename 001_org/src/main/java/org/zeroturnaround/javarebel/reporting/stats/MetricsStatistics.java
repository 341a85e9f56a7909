package org.zeroturnaround.javarebel.reporting.stats;

import java.util.List;
import java.util.Map;

/**
 * An interface describing an object capable of writing and keeping track of
 * redeploy metrics.
 */
public interface MetricsStatistics {

  public static final class DailyStatType {

    public static final DailyStatType STARTUP = new DailyStatType("STARTUP");
    public static final DailyStatType RELOAD = new DailyStatType("RELOAD");
    public static final DailyStatType LEGACY_STARTUP = new DailyStatType("LEGACY_STARTUP");
    public static final DailyStatType LEGACY_RELOAD = new DailyStatType("LEGACY_RELOAD");
    public static final DailyStatType RELOADABLE_CLASSES = new DailyStatType("RELOADABLE_CLASSES");
    public static final DailyStatType MAX_HEAP_SIZE = new DailyStatType("MAX_HEAP_SIZE");
    public static final DailyStatType MAX_MEMORY_USED = new DailyStatType("MAX_MEMORY_USED");


    private final String name;

    private DailyStatType(String name) {
      this.name = name;
    }

    @Override
    public String toString() {
      return name;
    }
  }

  public interface Daily {

    int getStat(DailyStatType dailyStatType);

    Map<String, String> getProperties();

    String getDate();
    
    String getDevelopmentPattern();
    
    int getAverageTimeByDeploy();
    
    int getAverageTimeByStart();
    
    int getAverageTimeSavedByDeploy();
    
    int getAverageTimeSavedByStart();
  }

  /**
   * Returns the redeploy length in seconds.
   */
  public float getRedeployLengthInSeconds();

  /**
   * Returns the number of redeploys for the last 30 days.
   */
  public int getRedeployCountLast30Days();

  /**
   * Returns the number of redeploys for the last year.
   */
  public int getRedeployCountLast365Days();

  /**
   * Signals a startup in the log file.
   */
  public void writeStartup(boolean isLegacyCore);

  public long getLastRedeployTime();

  public int getHistoryLengthInDays();

  public long getFirstSavedRedeploy();

  public int getTurnaroundTime();

  public long getTotalRedeployCount();

  public long getTimeToReadRedeployStats();

  /**
   * Returns the number of redeploys in the last
   * heartbeat interval.
   */
  public long getRedeployCountThisHeartbeatInterval();

  /**
   * Write stats at regular intervals
   */
  public void writeHeartbeat();

  /**
   * Write stats at reload
   */
  public void writeReload(String[] modules, boolean isGriffin);

  public void updateAppInfo();

  public void clearUsedContainers();

  public String[][] getUsedContainers();

  List<Daily> getDailyStatistics(String sinceDate, long until);

  public void initStatsListeners();
}
