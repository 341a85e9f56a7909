/*
 * Keeps reload and usage statistics for one base directory, backed by two kinds of append-only
 * text files: a long history file of bare reload timestamps and heartbeat markers, and a daily
 * file per startup date whose colon-separated lines start with a type such as startup, running,
 * reload or plugininfo. The constructor prunes old daily files, replays the rest into dailyStats,
 * then replays the history file into the reload counters. Afterwards the collector listeners and
 * public write methods append lines stamped with the current time and register the same values in
 * dailyStats. Disk writes are skipped when writingEnabled is false, but in-memory updates still
 * happen.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.javarebel.StatisticsCollector;
import org.zeroturnaround.javarebel.StatisticsCollectorFactory;

public class RedeployStats implements ReportingConstants {
  
  private static final Logger log = LoggerFactory.getLogger("Core-Stat");

  /**
   * Holds both the history file and the daily files; it is read once on construction and appended
   * to on each write.
   */
  private final File baseDir;

  /**
   * Set before the constructor body runs. It names the daily file all writes go to and is the
   * reference point for the 30 and 365 day windows and the server running time.
   */
  private final long startupTime = System.currentTimeMillis();
  
  private final DailyStats dailyStats = new DailyStats();
  
  private final boolean writingEnabled;
  
  /**
   * Counted only from saved history lines during construction; writeAndRegisterReloadTime leaves
   * these two unchanged.
   */
  private int redeployCountLast30Days;

  private int redeployCountLast365Days;

  /**
   * Reloads since the last heartbeat. It is reset by each heartbeat line read and by
   * writeHeartbeat, and incremented by each single-field history line and each new reload.
   */
  private int redeployCountThisHeartbeatInterval;
  
  /**
   * Whole days between the first and last saved reload, computed once at the end of readReloads;
   * stays 0 when no history file exists.
   */
  private int historyLengthInDays;
  
  private final long timeToReadRedeployStats;
  
  /**
   * First and last valid timestamps read from the history file; 0 means none was read.
   */
  private long firstSavedRedeploy;
  
  private long lastSavedRedeploy;
  
  private long totalRedeployCount;
    
  /**
   * Latest reload of this session; 0 until the first one.
   */
  private long lastRedeployTime;
  
  /** Current count of reloadable classes. */
  private volatile int reloadableClasses;
  
  /**
   * Time of the last class counted by AppSizeStatsListener, compared with
   * lastAppSizeSavedTimestamp in updateAppInfo.
   */
  private volatile long reloadableClassesTimestamp = 0;
  
  /**
   * Stays 0 until the server-started listener sets it to 1 or updateAppInfo saves. Any positive
   * value lets updateAppInfo run before the five-minute mark.
   */
  private volatile long lastAppSizeSavedTimestamp = 0;
  
  /**
   * Timestamp of the first reload in this session, returned by
   * getFirstSavedRedeploy() when no saved reload exists.
   */
  private long firstLocalReloadTimestamp = 0;


  /**
   * Colons in key and value become underscores because ':' separates fields in stats lines. For
   * example, key "a:b" is written and registered as "a_b".
   */
  private class PropertyStatsListener implements StatisticsCollector.ItemAddedListener {
    public void itemAdded(String key, String value) {
      key = key.replace(':', '_');
      value = value.replace(':', '_');
      writePropertyLine(key, value);
    }

    public String getType() {
      return "property";
    }
  }
  
  private class ServerStartedStatsListener implements StatisticsCollector.ItemAddedListener {
    /**
     * Runs once. It writes whole seconds since construction, floored and at least 1, then
     * unregisters itself. For example, 2500 ms gives (long)2500.5 / 1000 = 2, and 0 ms gives
     * max(0, 1) = 1.
     */
    public void itemAdded(String key, String value) {
      // Just add property to the stats
      writeServerRunningLine(Math.max((long) (System.currentTimeMillis() - startupTime + 0.5) / 1000, 1));
      // Remove listener when the app server is started
      StatisticsCollectorFactory.getInstance().removeItemAddedListener(this);
      // Lets the next updateAppInfo call save sizes without waiting five minutes.
      lastAppSizeSavedTimestamp = 1;
    }

    public String getType() {
      return "server";
    }
  }
  
  private class ModuleDeployStatsListener implements StatisticsCollector.ItemAddedListener {
    /**
     * The value is "flag:millis". For example, "true:4500" writes the module with hasRebelXml true
     * and 4500 / 1000 = 4 seconds. The module name's colons are replaced so field positions stay
     * fixed when read back.
     */
    public void itemAdded(String key, String value) {
      String[] split = value.split(":");
      // Ensure even 0-length running time is accounted as 1 second
      writeRunningLine( key.replace(':', '_'), "true".equals(split[0]), Math.max((long) (Long.parseLong(split[1]) + 0.5) / 1000, 1) );
    }

    public String getType() {
      return "module";
    }
  }

  private class AppSizeStatsListener implements StatisticsCollector.ItemAddedListener {
    /**
     * Each item counts one more reloadable class and stamps the time; neither key nor value is
     * read.
     */
    public void itemAdded(String key, String value) {
      reloadableClasses++;
      reloadableClassesTimestamp = System.currentTimeMillis();
    }

    public String getType() {
      return "app-size";
    }
  }
  
  /**
   * Creates the statistics container object and reads the stored data from
   * application's base directory.
   */
  public RedeployStats(File baseDir, boolean writingEnabled) {
    // The order matters. Old daily files are deleted before daily files are replayed, so at most
    // seven are read. The history file is read last and only if it exists, otherwise its counters
    // stay zero.
    long time = System.currentTimeMillis();
    log.trace("Initialize statistics from directory {}", baseDir);
    this.baseDir = baseDir;
    this.writingEnabled = writingEnabled;
    File statsFile = new File(baseDir, getStatsFileName());
    cleanOlderStatistics(baseDir);
    readDailyStatistics(baseDir);
    if (statsFile.exists()) {
      readReloads(statsFile);
    }
    timeToReadRedeployStats = System.currentTimeMillis() - time;
    log.info("Read done in " + timeToReadRedeployStats + " ms");
  }
  
  /**
   * Must be called for collector items to reach the stats files, since the constructor registers
   * no listeners. Extra listeners are added after the four built-in ones.
   */
  public void initStatsListeners(StatisticsCollector.ItemAddedListener ... extraListeners) {
    StatisticsCollectorFactory.getInstance().addItemAddedListener(new PropertyStatsListener());
    StatisticsCollectorFactory.getInstance().addItemAddedListener(new ServerStartedStatsListener());
    StatisticsCollectorFactory.getInstance().addItemAddedListener(new ModuleDeployStatsListener());
    StatisticsCollectorFactory.getInstance().addItemAddedListener(new AppSizeStatsListener());
    
    for (int i = 0; i < extraListeners.length; i++) {
      StatisticsCollectorFactory.getInstance().addItemAddedListener(extraListeners[i]);
    }
  }

  public DailyStats getDailyStats() {
    return dailyStats;
  }
  
  public File getBaseDir() {
    return baseDir;
  }

  /**
   * Falls back to this session's first reload when no valid timestamp was read from the history
   * file.
   */
  public long getFirstSavedRedeploy() {
    long time = this.firstSavedRedeploy;
    return time == 0 ? firstLocalReloadTimestamp : time;
  }
  
  public long getTotalRedeployCount() {
    return totalRedeployCount;
  }
  
  public long getRedeployCountThisHeartbeatInterval() {
    return redeployCountThisHeartbeatInterval;
  }
  
  public int getRedeployCountLast30Days() {
    return redeployCountLast30Days;
  }

  public int getRedeployCountLast365Days() {
    return redeployCountLast365Days;
  }

  /**
   * Prefers this session's latest reload; before any, returns the last saved one, or 0 if neither
   * exists.
   */
  public long getLastRedeployTime() {
    long time = this.lastRedeployTime;
    return time == 0 ? lastSavedRedeploy : time;
  } 
  
  public long getTimeToReadRedeployStats() {
    return timeToReadRedeployStats;
  }
  
  public int getHistoryLengthInDays() {
    return historyLengthInDays;
  }

  private String getStatsFileName() {
    return "javarebel.stats";
  }

  /**
   * A new formatter per call. The same pattern both names and recognises daily files, and because
   * the date is a zero-padded year-month-day after a fixed prefix, sorted names are in date order.
   */
  private SimpleDateFormat getDailyUpdateFileFormat() {
    return new SimpleDateFormat("'javarebel_'yyyyMMdd'.stats'", Locale.US);
  }

  /**
   * A non-numeric line returns -1 and changes no counter. Otherwise the reload is counted in the
   * total and in the windows measured back from startupTime. The first valid line fixes
   * firstSavedRedeploy and each later one overwrites lastSavedRedeploy, so both assume lines are
   * in time order.
   */
  private long parseReloadTimestamp(String reloadStamp) {
    long reloadTimestamp = -1;
    try {
      reloadTimestamp = Long.parseLong(reloadStamp);
    } catch (NumberFormatException nfex) {
      if (log.isTraceEnabled()) {
        log.trace(nfex.getMessage(), nfex);
      }
      return -1;
    }
    totalRedeployCount++;
    if (firstSavedRedeploy == 0) {
      firstSavedRedeploy = reloadTimestamp;
    }
    lastSavedRedeploy = reloadTimestamp;
    if (isWithin30Days(startupTime, reloadTimestamp)) {
      redeployCountLast30Days++;
    }
    if (isWithin365Days(startupTime, reloadTimestamp)) {
      redeployCountLast365Days++;
    }
    return reloadTimestamp;
  }
  
  /**
   * The parts are type, time, flag and optional heap MB, as written by writeStartup. A "0" in
   * either numeric field marks LEGACY, and the larger number is the timestamp. For example,
   * startup:T:1:512 registers a CURRENT startup at T with 512 MB heap. The type is returned even
   * when the numbers fail to parse.
   */
  private DailyStats.StatsType parseStartupLine(String[] parts) {
    if (parts.length < 3) {
      return DailyStats.StatsType.UNKNOWN;
    }
    DailyStats.StatsType type;
    if ("0".equals(parts[2]) || "0".equals(parts[1])) {
      type = DailyStats.StatsType.LEGACY;
    } else {
      type = DailyStats.StatsType.CURRENT;
    }
    try {
      long timestamp = Math.max(Long.parseLong(parts[1]), Long.parseLong(parts[2]));
      dailyStats.registerStartup(timestamp, type);
      if (parts.length > 3) {
        int heapSizeMb = Integer.parseInt(parts[3]);
        dailyStats.registerStat(timestamp, MetricsStatistics.DailyStatType.MAX_HEAP_SIZE, heapSizeMb);
      }
    } catch (NumberFormatException e) {
      // Discard data corruption.
    }
    return type;
  }
  
  /**
   * Handles both running layouts: server lines running:T:secs and module lines
   * running:T:module:flag:secs. Flag and seconds are read from the end. For a server line the flag
   * slot holds the timestamp, so hasRebelXml is false unless it equals "1". Short or malformed
   * lines are dropped.
   */
  private void parseRunningLine(String[] parts) {
    try {
      long timestamp = Long.parseLong(parts[1]);
      boolean hasRebelXml = "1".equals(parts[parts.length - 2]);
      long runningTimeInSeconds = Long.parseLong(parts[parts.length - 1]);
      String module = parts.length > 3 ? parts[2] : null;
      dailyStats.registerRunning(timestamp, module, hasRebelXml, runningTimeInSeconds);
    } catch (Exception ignore) {}
  }
  
  /**
   * Each field after the timestamp is one web path, registered separately; a line with only a
   * timestamp registers nothing.
   */
  private void parseReloadLine(String[] parts) {
    try {
      long timestamp = Long.parseLong(parts[1]);
      for (int i = 2; i < parts.length; i++) {
        dailyStats.registerReload(timestamp, parts[i]);
      }
    } catch (Exception ignore) {}
  }
  
  private void parsePropertyLine(String[] parts) {
    try {
      long timestamp = Long.parseLong(parts[1]);
      String key = parts[2];
      String value = parts[3];
      dailyStats.registerProperty(timestamp, key, value);
    } catch (Exception ignore) {}
  }
  
  private void parseStatLine(MetricsStatistics.DailyStatType type, String[] parts) {
    try {
      long timestamp = Long.parseLong(parts[1]);
      int value = Integer.parseInt(parts[2]);
      dailyStats.registerStat(timestamp, type, value);
    } catch (Exception ignore) {}
  }

  /**
   * Requires the fixed prefix and suffix and a name the daily format can parse; anything else in
   * the directory is ignored.
   */
  private boolean isStatisticsFile(String fileName) {
    // JavaRebel specific logic.
    if (fileName.startsWith("javarebel_") && fileName.endsWith(".stats")) {
      try {
        getDailyUpdateFileFormat().parse(fileName);
        return true;
      } catch (ParseException e) {
        return false;
      }
    }
    return false;
  }

  private void readDailyStatistics(File base) {
    String[] files = base.list();
    // Replays each matching daily file in the order the directory lists them.
    for (String fileName : files) {
      if (isStatisticsFile(fileName)) {
        initDailyStatistics(new File(base, fileName));
      }
    }
  }

  private void cleanOlderStatistics(File base) {
    String[] files = base.list();
    List<String> filesList = new ArrayList<String>();
    for (String fileName : files) {
      if (isStatisticsFile(fileName)) {
        filesList.add(fileName);
      }
    }
    // Name order is date order, so the oldest files come first and are deleted until seven remain.
    // For example, with ten files, indexes 0 to 2 are deleted. A failed delete just leaves that
    // file in place.
    Collections.sort(filesList);
    
    // we allow only 7 files
    int allowdFiles = 7;  
    
    if (filesList.size() > allowdFiles) {
      for (int i = 0; i < filesList.size() - allowdFiles; i++) {
        try {
          if (new File(base, filesList.get(i)).delete()) {
            log.info("Deleted old statistics file '{}'", filesList.get(i));
          }
        } catch (Exception ex) {
          log.trace("Deleting '" + filesList.get(i) + "' failed", ex);
        }
      }
    }    
  }
  
  private void readReloads(File statFile) {
    log.info("Read statistics from {}", statFile);
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new FileReader(statFile));
      String line;
      // Only single-field lines (bare timestamps) and heartbeat lines matter. Heartbeats reset the
      // interval count, so after the loop it holds the reloads after the last heartbeat. A
      // non-numeric single-field line still adds to the interval count but not to the total.
      redeployCountThisHeartbeatInterval = 0;
      while ((line = reader.readLine()) != null) {
        String[] parts = line.split(":");
        boolean heartbeat = "--- heartbeat ---".equals(parts[0]);
        if (parts.length == 1 || heartbeat) { //old stat, or a heartbeat with its time
          if (heartbeat) {
            redeployCountThisHeartbeatInterval = 0;
          } else {
            redeployCountThisHeartbeatInterval += 1;
            long timestamp = parseReloadTimestamp(line);
            if (timestamp != -1) {
              dailyStats.registerReload(timestamp, DailyStats.StatsType.LASTSEEN);
            }
          }
        }
      }
    } catch (FileNotFoundException e) {
      log.error(e.getMessage(), e);
    } catch (IOException e) {
      log.error(e.getMessage(), e);
    } finally {
      IOUtils.closeQuietly(reader);
    }
    // Truncated to whole days: a 36-hour span gives 1. Stays 0 if no timestamp was read.
    historyLengthInDays = (int) ((lastSavedRedeploy - firstSavedRedeploy) / (24L * 3600 * 1000));
  }

  private void initDailyStatistics(File statFile) {
    log.info("Read daily statistics from {}", statFile);
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new FileReader(statFile));
      String line;
      redeployCountThisHeartbeatInterval = 0;
      // Lines whose first field matches no known type are skipped.
      while ((line = reader.readLine()) != null) {
        String[] parts = line.split(":");
        if ("startup".equals(parts[0])) {
          parseStartupLine(parts);
        } else if ("plugininfo".equals(parts[0])) {
          parsePropertyLine(parts);
        } else if ("running".equals(parts[0])) {
          parseRunningLine(parts);
        } else if ("reload".equals(parts[0])) {
          parseReloadLine(parts);
        } else if ("reloadable-classes".equals(parts[0])) {
          parseStatLine(MetricsStatistics.DailyStatType.RELOADABLE_CLASSES, parts);
        } else if ("max-memory-used".equals(parts[0])) {
          parseStatLine(MetricsStatistics.DailyStatType.MAX_MEMORY_USED, parts);
        }
      }
    } catch (FileNotFoundException e) {
      log.error(e.getMessage(), e);
    } catch (IOException e) {
      log.error(e.getMessage(), e);
    } finally {
      IOUtils.closeQuietly(reader);
    }
  }

  /**
   * Appends a bare timestamp to the history file and reuses that same time for dailyStats,
   * lastRedeployTime and the session's first reload.
   */
  public void writeAndRegisterReloadTime(boolean isGriffin) {
    long now = writeReloadTimestampToStats();
    dailyStats.registerReload(now, isGriffin ? DailyStats.StatsType.CURRENT : DailyStats.StatsType.LEGACY);
    lastRedeployTime = now;
    totalRedeployCount++;
    redeployCountThisHeartbeatInterval++;
    if (firstLocalReloadTimestamp == 0) {
      firstLocalReloadTimestamp = now;
    }
  }

  private long writeReloadTimestampToStats() {
    return writeLongHistory(null);
  }

  public void updateAppInfo() {
    long now = System.currentTimeMillis();
    // Does nothing until the server is reported started or 300000 ms (five minutes) have passed
    // since construction. Memory is totalMemory in whole MB and is written only when registerStat
    // reports an increase.
    if (lastAppSizeSavedTimestamp > 0 || (startupTime + 300000 < now)) {
      // application uses JRebel, so will update sizes after deployment for the first time
      int maxMemoryMb = (int) (Runtime.getRuntime().totalMemory() / (1024 * 1024));
      boolean memoryIncreased = dailyStats.registerStat(now, MetricsStatistics.DailyStatType.MAX_MEMORY_USED, maxMemoryMb);
      if (memoryIncreased) {
        writeDailyLine("max-memory-used", Integer.toString(maxMemoryMb));
      }
      
      // Maybe the classes are deployed successfully, but only rarely reloaded. In this case, they are not counted.
      //
      // So we write reloaded classes to the stat only if there were no reloads for a while, and then also updating
      // the lastAppSizeSavedTimestamp timestamp, so when the next reload occours, we will be able to write
      // the new reloadable class info to the stat.
      if (reloadableClassesTimestamp >= lastAppSizeSavedTimestamp) {
        // update reloadableClassesTimestamp is not initialized or reloads had happened since the last save
      } else {
        // Reached only when no class was counted since the last save. For example, a class counted
        // at t=100 and a save at t=200 lead here on the next call. The count is written only when
        // registerStat reports a change.
        boolean appSizeChanged = dailyStats.registerStat(now, MetricsStatistics.DailyStatType.RELOADABLE_CLASSES, reloadableClasses);
        if (appSizeChanged) {
          writeDailyLine("reloadable-classes", Integer.toString(reloadableClasses));
        }
      }
      
      // Any class counted after this moment holds off the next size write until a call with no new
      // counts.
      lastAppSizeSavedTimestamp = now;
    }
  }

  public void writeHeartbeat() {
    // Appends "--- heartbeat ---:T" to the history file, which readReloads treats as an interval
    // reset.
    writeLongHistory("--- heartbeat ---");
    redeployCountThisHeartbeatInterval = 0;
  }

  /**
   * Writes flag 0 for a legacy core and 1 otherwise, plus max heap MB. The in-memory startup is
   * registered at startupTime, not at the written line's time.
   */
  public void writeStartup(boolean isLegacyCore) {
    int maxMemoryMb = (int) (Runtime.getRuntime().maxMemory() / (1024 * 1024));
    writeDailyLine("startup", isLegacyCore ? "0" : "1", Integer.toString(maxMemoryMb));
    dailyStats.registerStartup(startupTime, isLegacyCore ? DailyStats.StatsType.LEGACY : DailyStats.StatsType.CURRENT);
    dailyStats.registerStat(startupTime, MetricsStatistics.DailyStatType.MAX_HEAP_SIZE, maxMemoryMb);
  }

  private void writePropertyLine(String key, String value) {
    long time = writeDailyLine("plugininfo", key, value);
    dailyStats.registerProperty(time, key, value);
  }

  private void writeServerRunningLine(long runningTimeInSeconds) {
    long time = writeDailyLine("running", Long.toString(runningTimeInSeconds));
    dailyStats.registerRunning(time, null, false, runningTimeInSeconds);
  }

  private void writeRunningLine(String module, boolean hasRebelXml, long runningTimeInSeconds) {
    long time = writeDailyLine("running", module, hasRebelXml ? "1" : "0", Long.toString(runningTimeInSeconds));
    dailyStats.registerRunning(time, module, hasRebelXml, runningTimeInSeconds);
  }
  
  public void writeReloadLine(String[] webPaths) {
    // Each path becomes its own field, matching how parseReloadLine reads them back.
    long time = writeDailyLine("reload", webPaths);
    dailyStats.registerReload(time, webPaths);
  }
  
  private long writeLongHistory(String type, String... values) {
    return writeLine(getStatsFileName(), type, values);
  }

  private long writeDailyLine(String type, String... values) {
    // Always targets the file dated by startupTime, so a session running past midnight keeps
    // writing one daily file.
    return writeLine(getDailyUpdateFileFormat().format(startupTime), type, values);
  }
  
  /**
   * The line is the optional type, the current time, then each value, joined by ':'. With a null
   * type it starts with the timestamp, which is the single-field form readReloads counts. The
   * returned time lets callers register the same value in memory even when writing is disabled.
   */
  private long writeLine(String fileName, String type, String... values) {
    long timestamp = System.currentTimeMillis();
    StringBuilder sb = new StringBuilder();
    if (type != null) {
      sb.append(type).append(":");
    }
    sb.append(timestamp);
    for (int i = 0; i < values.length; i++) {
      sb.append(":").append(values[i]);
    }
    sb.append("\n");
    internalWriteLine(fileName, sb.toString());
    return timestamp;
  }
  
  /**
   * Opens in append mode and closes after each line; I/O errors are logged, not thrown.
   */
  private void internalWriteLine(String fileName, String line) {
    if (!writingEnabled) {
      return;
    }
    File updateFile = new File(baseDir, fileName);
    FileWriter fw = null;
    try {
      fw = new FileWriter(updateFile, true);
      fw.write(line);
    } catch (IOException e) {
      log.error(e.getMessage(), e);
    } finally {
      IOUtils.closeQuietly(fw);
    }
  }

  private boolean isWithin30Days(long now, long reloadTimestamp) {
    // A strict window: a reload exactly 30 days before startup is outside it. Timestamps after
    // startup give a negative difference and count as inside.
    return (now - reloadTimestamp) < (1000L * 3600 * 24 * 30);
  }

  private boolean isWithin365Days(long now, long reloadTimestamp) {
    return (now - reloadTimestamp) < (1000L * 3600 * 24 * 365);
  }

}
