/*
 * Implements MetricsStatistics so that nothing is recorded or read back. Every write, update and
 * init method does nothing, and every query returns zero, an empty array or an empty list.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NopMetricsStatistics implements MetricsStatistics {

  /**
   * One unmodifiable empty list is shared by all getDailyStatistics calls, so callers cannot add
   * entries through it.
   */
  private List<Daily> empty = Collections.unmodifiableList( new ArrayList<Daily>() );

  public float getRedeployLengthInSeconds() {
    return 0;
  }

  public int getRedeployCountLast30Days() {
    return 0;
  }

  public int getRedeployCountLast365Days() {
    return 0;
  }

  public void writeStartup( boolean isLegacyCore ) {

  }

  public long getLastRedeployTime() {
    return 0;
  }

  public int getHistoryLengthInDays() {
    return 0;
  }

  public long getFirstSavedRedeploy() {
    return 0;
  }

  public int getTurnaroundTime() {
    return 0;
  }

  public long getTotalRedeployCount() {
    return 0;
  }

  public long getRedeployCountThisHeartbeatInterval() {
    return 0;
  }

  public void writeHeartbeat() {
    
  }

  public void writeReload( String[] webPaths, boolean isGriffin ) {
    
  }

  public void updateAppInfo() {
    
  }

  public void clearUsedContainers() {
    
  }

  public String[][] getUsedContainers() {
    // A zero-length outer array, so loops over the result run no times.
    return new String[0][];
  }

  public long getTimeToReadRedeployStats() {
    return 0;
  }

  public List<Daily> getDailyStatistics( String sinceDate, long untilTimestamp ) {
    return empty;
  }

  public void initStatsListeners() {
    
  }

}
