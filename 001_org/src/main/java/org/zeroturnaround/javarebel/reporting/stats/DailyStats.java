/*
 * Groups usage statistics into per-day buckets, keyed by a formatted date string and kept sorted
 * in a TreeMap so that date ranges can be queried. Each register method turns a timestamp into a
 * day key through one shared SimpleDateFormat and creates the day's bucket on demand. It then
 * updates that bucket's counters, properties, per-module load and reload records, or startup
 * events. Reloads typed LASTSEEN are classified by looking back through recorded startup events,
 * and getDailyStatsSince returns buckets between two date bounds as Daily views.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;

import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics.Daily;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics.DailyStatType;

@SuppressWarnings("boxing")
public final class DailyStats {

  /**
   * Keys in this format sort lexicographically in date order, which the TreeMap range queries in
   * getDailyStatsSince rely on.
   */
  public static final String DATE_FORMAT = "yyyy-MM-dd";

  /**
   * Only LEGACY and CURRENT are ever counted; LASTSEEN is resolved to the type of the preceding
   * startup, and UNKNOWN is dropped.
   */
  enum StatsType {
    UNKNOWN, LEGACY, CURRENT, LASTSEEN;
  }

  static final class DailyInfo implements Daily {

    /**
     * Accumulates load time, load count and reload count for one module name; the null-named entry
     * is read as whole-start data by getAverageTimeByStart and getDevelopmentPattern.
     */
    static final class ModuleInfo {
      long loadTime = 0;
      int loadCount = 0;
      int reloadCount = 0;
      boolean hasRebelXml = false;

      void addLoadtime(boolean hasRebelXml, long time) {
        loadTime += time;
        loadCount++;
        // Only the flag from the most recent load is kept.
        this.hasRebelXml = hasRebelXml;
      }

      void addReload() {
        reloadCount++;
      }
      
      int getAverageLoadTime() {
        if (loadCount == 0) return 0;
        // Integer division drops the remainder, so 1000 ms over 3 loads gives 333.
        return ((int) loadTime) / loadCount;
      }

      @Override
      public String toString() {
        return hasRebelXml + " " +  loadTime + " / " + loadCount + " * " + reloadCount;
      }
    }

    private final String date;
    // don't edit these collections without synchronizing on 'this'
    private Map<DailyStatType, Integer> stats = new HashMap<DailyStatType, Integer>();
    /**
     * Events are appended in registration order, and getLastStartupBefore stops at the first later
     * event, so it expects ascending startup times.
     */
    private List<StartupEvent> startups = new ArrayList<StartupEvent>();
    private Map<String, String> properties = new HashMap<String, String>();
    /**
     * HashMap allows the null key that marks whole-start entries.
     */
    private Map<String, ModuleInfo> moduleInfos = new HashMap<String, ModuleInfo>();
    
    DailyInfo(final String date) {
      this.date = date;
    }
    
    /**
     * Creates an empty record on first use so callers can update it directly.
     */
    synchronized ModuleInfo getModuleInfo(String name) {
      ModuleInfo mo = moduleInfos.get(name); 
      if (mo == null) {
        moduleInfos.put(name, mo = new ModuleInfo());
      }
      return mo;
    }

    public synchronized int getStat(DailyStatType dailyStatType) {
      Integer val = stats.get(dailyStatType);
      return val == null ? 0 : val.intValue();
    }

    public Map<String, String> getPluginInfo() {
      return getProperties();
    }

    public Map<String, String> getProperties() {
      return Collections.unmodifiableMap(properties);
    }

    public synchronized void addProperty(String key, String value) {
      properties.put(key, value);
    }

    synchronized void incrementStat(DailyStatType dailyStatType) {
      // A missing stat reads as 0, so the first increment stores 1.
      stats.put(dailyStatType, getStat(dailyStatType) + 1);
    }
    
    synchronized boolean setDailyStat(DailyStatType dailyStatType, int newValue) {
    	// Return false if we have an equal or newer value already
    	Integer stat = stats.get(dailyStatType);
      // This keeps the maximum: with 5 stored, a new 5 returns false and leaves it, while 7 is
      // stored and returns true.
      if (stat != null && stat.intValue() >= newValue) {
      	return false;
      }
      stats.put(dailyStatType, newValue);
      return true;
    }

    public String getDate() {
      return date;
    }

    private void addStartupEvent(long startupTime, StatsType coreType) {
      startups.add(new StartupEvent(coreType, startupTime));
    }

    private StatsType getProbableStartupCoreTypeFor(long time) {
      return getLastStartupBefore(time);
    }


    /**
     * With events CURRENT at 100 and LEGACY at 200, time 150 gives CURRENT, time 250 gives LEGACY
     * and time 50 gives UNKNOWN.
     */
    private StatsType getLastStartupBefore(long time) {
      StatsType last = StatsType.UNKNOWN;

      for (StartupEvent event : startups) {
        if (event.getStartup() > time) {
          return last;
        } else {
          last = event.getType();
        }
      }

      return last;
    }
    
    /**
     * This is a weighted average over named modules with the flag set: module A with 300 ms over 2
     * loads and module B with 100 ms over 1 load give 400 / 3 = 133.
     */
    public synchronized int getAverageTimeByDeploy() {
      long sum = 0;
      long count = 0;
      for (Map.Entry<String, ModuleInfo> me : moduleInfos.entrySet()) {
        if (me.getKey() != null && me.getValue().hasRebelXml) {
          sum += me.getValue().loadTime;
          count += me.getValue().loadCount;
        }
      }
      if (count == 0) return 0;
      return (int) (sum / count);
    }

    public synchronized int getAverageTimeByStart() {
      ModuleInfo mo = moduleInfos.get(null);
      return mo != null ? mo.getAverageLoadTime() : 0;
    }
    
    public synchronized int getAverageTimeSavedByStart() {
      // The average start time is multiplied by the day's combined current and legacy reload
      // counts.
      return getAverageTimeByStart() * (getStat(DailyStatType.RELOAD) + getStat(DailyStatType.LEGACY_RELOAD));
    }
    
    /**
     * Each reloaded named module adds reloadCount times its own average load, so 3 reloads of a
     * 200 ms module add 600.
     */
    public synchronized int getAverageTimeSavedByDeploy() {
      long sum = 0;
      for (Map.Entry<String, ModuleInfo> me : moduleInfos.entrySet()) {
        if (me.getValue().reloadCount > 0 && me.getKey() != null) {
          sum += me.getValue().reloadCount * me.getValue().getAverageLoadTime();
        }
      }
      return (int) sum;
    }
    
    /**
     * Compares the null entry's load count with the largest load count of any single named module;
     * ties, including no modules at all, give "restarting".
     */
    public synchronized String getDevelopmentPattern() {
      Iterator<Map.Entry<String, ModuleInfo>> it = moduleInfos.entrySet().iterator();
      int maxDeploy = 0;
      int numRestart = 0;
      while (it.hasNext()) {
        Map.Entry<String, ModuleInfo> pair = it.next();
        if (pair.getKey() == null) {
          numRestart = pair.getValue().loadCount;
        } else if (pair.getValue().loadCount > maxDeploy) {
          maxDeploy = pair.getValue().loadCount;
        }
      }
      
      return numRestart >= maxDeploy ?  "restarting" : "redeploying";
    }
    

  }

  private final SortedMap<String, DailyInfo> stats = new TreeMap<String, DailyInfo>();
  private final SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
  /**
   * Midnight of the earliest day bucket created so far, computed with Calendar; it stays
   * Long.MAX_VALUE until a bucket exists.
   */
  private long minKnowStatTime = Long.MAX_VALUE;

  public DailyStats() {
    this(TimeZone.getDefault());
  }

  DailyStats(TimeZone timezone) {
    sdf.setTimeZone(timezone);
  }

  /**
   * Synchronized because SimpleDateFormat keeps internal state and is not safe for concurrent use.
   */
  private synchronized String getKey(long time) {
    return sdf.format(Long.valueOf(time));
  }

  private synchronized DailyInfo getOrCreateInfo(long time) {
    String key = getKey(time);

    DailyInfo info = stats.get(key);

    if (info == null) {
      // This is updated only when a new bucket is created for a time older than any seen before.
      if (time < minKnowStatTime) {
        // Store the oldest seen time
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.set(Calendar.MILLISECOND, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.HOUR_OF_DAY, 0);
        minKnowStatTime = c.getTimeInMillis();
      }

      stats.put(key, info = new DailyInfo(key));
    }
    return info;
  }

  synchronized void registerProperty(final long time, final String key, final String value) {
    DailyInfo info = getOrCreateInfo(time);
    info.addProperty(key, value);
  }
  
  synchronized void registerRunning(final long time, final String module, final boolean hasRebelXml, long value) {
    DailyInfo info = getOrCreateInfo(time);
    info.getModuleInfo(module).addLoadtime(hasRebelXml, value);
  }
  
  synchronized void registerReload(final long time, final String... modules) {
    DailyInfo info = getOrCreateInfo(time);
    for (String module : modules) {
      info.getModuleInfo(module).addReload();  
    }
    
  }

  /**
   * Startups of other types are ignored and create no bucket.
   */
  synchronized void registerStartup(long startupTime, StatsType type) {
    if (type == StatsType.LEGACY || type == StatsType.CURRENT) {
      DailyInfo info = getOrCreateInfo(startupTime);
      info.incrementStat(type == StatsType.CURRENT ? DailyStatType.STARTUP : DailyStatType.LEGACY_STARTUP);
      info.addStartupEvent(startupTime, type);
    }
  }
  
  /**
   * Set new the new value of the stat if:<br>
   * <li>When stat exists already it has smaller value then newValue<br>
   * <li>When there is no stat then a new stat is created with newValue<br>
   * @param time for the value
   * @param type of the value
   * @param value the new stat value
   * @return true if stat is stored with newValue when false is returned db contains value which higher then or equal to newValue.
   */
  synchronized boolean registerStat(long time, DailyStatType type, int value) {
    // The bucket is created even when the value is rejected.
    DailyInfo info = getOrCreateInfo(time);

    // Store the new value
    return info.setDailyStat(type, value);
  }

  /**
   * Checks the reload's own day and up to six earlier days, returning the latest startup type at
   * or before reloadTime from the first day that has one. On earlier days every startup qualifies,
   * so the day's last one wins.
   */
  private synchronized StatsType findLastSeenType(long reloadTime) {
    if (reloadTime < minKnowStatTime) {
      return StatsType.UNKNOWN;
    }

    // Look back at most 7 days for a day with a known startup before the reload
    long dayTime = reloadTime;
    for (int i = 0; i < 7; i++) {
      String key = getKey(dayTime);
      DailyInfo info = stats.get(key);
      StatsType type = info == null ? StatsType.UNKNOWN : info.getProbableStartupCoreTypeFor(reloadTime);
      if (type != StatsType.UNKNOWN) return type;
      dayTime -= 24 * 60 * 60 * 1000;
    }

    return StatsType.UNKNOWN;
  }

  /**
   * LASTSEEN is resolved first, and a reload that resolves to UNKNOWN is not counted.
   */
  synchronized void registerReload(long reloadTime, StatsType type) {
    if (type == StatsType.LASTSEEN) {
      type = findLastSeenType(reloadTime);
    }
    if (type == StatsType.LEGACY || type == StatsType.CURRENT) {
      DailyInfo info = getOrCreateInfo(reloadTime);
      info.incrementStat(type == StatsType.CURRENT ? DailyStatType.RELOAD : DailyStatType.LEGACY_RELOAD);
    }
  }

  /**
   * The end timestamp is converted to a day key with the same formatter used for storage.
   */
  public List<Daily> getDailyStatsSince(String startExcluding, long endExcluding) {
    return getDailyStatsSince(startExcluding, getKey(endExcluding));
  }

  public List<Daily> getDailyStatsSince(String startExcluding) {
    return getDailyStatsSince(startExcluding, getKey(System.currentTimeMillis()));
  }

  /**
   * Bounds are date keys compared as strings. For "TODAY", tailMap includes the key equal to
   * endExcluding, and an absent start returns every day before the end.
   */
  public synchronized List<Daily> getDailyStatsSince(String startExcluding, String endExcluding) {
    if ("TODAY".equals(startExcluding)) {
      return new ArrayList<Daily>(stats.tailMap(endExcluding).values());
    } else if (startExcluding == null || startExcluding.length() == 0) {
      return new ArrayList<Daily>(stats.headMap(endExcluding).values());
    }
    // TreeMap.subMap throws IllegalArgumentException when the start key is greater than the end
    // key, so that case returns an empty list here.
    if (startExcluding.compareTo(endExcluding) > 0)
      return Collections.emptyList();
    // subMap includes the start key, so with keys 01, 02 and 03 and bounds 01 to 03 it yields 01
    // and 02, and the 01 bucket is dropped below.
    List<Daily> res = new ArrayList<Daily>(stats.subMap(startExcluding, endExcluding).values());
    // Remove the first element if it is the excluded start date
    if (!res.isEmpty() && (startExcluding.equals(res.iterator().next().getDate()))) {
      int size = res.size();
      if (size == 1) {
        return Collections.<Daily>emptyList();
      } else {
        // The result is a view backed by the freshly copied list.
        res = res.subList(1, size);
      }
    }
    return res;
  }

  /**
   * An immutable pairing of a startup time with its core type, held in DailyInfo's startup list.
   */
  private static class StartupEvent {
    private final long startup;
    private final StatsType type;

    private StartupEvent(StatsType type, long startup) {
      this.type = type;
      this.startup = startup;
    }

    public long getStartup() {
      return startup;
    }

    private StatsType getType() {
      return type;
    }
  }


}
