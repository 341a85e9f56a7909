package org.zeroturnaround.javarebel.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.SDKLicenceInfoProvider;
import org.zeroturnaround.javarebel.SDKLicenseInfoImpl;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatisticsImpl;
import org.zeroturnaround.jrebel.client.metrics.MetricsStatisticsProvider;

/** The agent's redeploy and daily statistics, read back through MetricsStatisticsProvider into the stats message. */
public class MetricsStatisticsTest {

  private static final long DAY = 24L * 3600 * 1000;

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void reloadsAndStartupsAreReadBackAndOldDayFilesPruned() throws Exception {
    File home = tmp.getRoot();
    String base = System.getProperty("rebel.base");
    System.setProperty("rebel.base", home.getPath());
    try {
      readBack(home);
    } finally {
      if (base == null) {
        System.clearProperty("rebel.base");
      } else {
        System.setProperty("rebel.base", base);
      }
    }
  }

  private void readBack(File home) throws Exception {
    long now = System.currentTimeMillis();
    SimpleDateFormat dayFile = new SimpleDateFormat("'javarebel_'yyyyMMdd'.stats'", Locale.US);
    for (int i = 1; i <= 8; i++) {
      write(new File(home, "javarebel_2020010" + i + ".stats"), "startup:1577836800000:1:256\n");
    }
    // yesterday: a startup in the day file, a reload in the long history; older reloads count only in the totals
    write(new File(home, dayFile.format(now - DAY)), "startup:" + (now - DAY - 1000) + ":1:512\n");
    write(new File(home, "javarebel.stats"), (now - 400 * DAY) + "\n" + (now - 100 * DAY) + "\n" + (now - DAY) + "\n");

    // today the agent starts and reloads once
    MetricsStatistics agent = new MetricsStatisticsImpl(home);
    agent.writeStartup(false);
    agent.writeReload(new String[] {"app"}, true);

    MetricsStatistics stats = MetricsStatisticsProvider.getInstance();
    assertEquals(2, stats.getRedeployCountLast30Days());
    assertEquals(3, stats.getRedeployCountLast365Days());
    assertEquals(4, stats.getTotalRedeployCount());

    String[] files = home.list((d, n) -> n.matches("javarebel_\\d{8}\\.stats"));
    Arrays.sort(files);
    assertEquals(7, files.length);
    assertEquals("javarebel_20200104.stats", files[0]);
    assertTrue(new File(home, dayFile.format(now)).exists());

    SDKLicenceInfoProvider licence = () -> new SDKLicenseInfoImpl.Builder().guid("guid-1").licenseSource(4).licenseType(131).valid(true).build();
    Map<String, Object> props = MetricsBuilder.getInstance(PreferencesFactory.getInstance(home), new UserMetadata("u", "jdeveloper", null, null, "1.0"),
        new JRebelMetadata("jrebel", "2023.1", null, null), licence, stats).build().createStatsMessage().getProperties();
    assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now - DAY) + "T00:00:00.000Z", props.get("stats.for-date"));
    assertEquals(1, props.get("startup.count"));
    assertEquals(1, props.get("reload.count"));
    assertEquals(512, props.get("app-size.max-heap-size"));
    assertEquals("2", props.get("redeploy-count-last-30-days"));
    assertEquals("4", props.get("reload.count-total"));
  }

  @Test
  public void historyReloadsTakeTheLastStartupAndHeartbeatsResetTheInterval() throws Exception {
    File home = tmp.getRoot();
    Calendar midnight = Calendar.getInstance();
    midnight.set(Calendar.HOUR_OF_DAY, 0);
    midnight.set(Calendar.MINUTE, 0);
    midnight.set(Calendar.SECOND, 0);
    midnight.set(Calendar.MILLISECOND, 0);
    long yesterday = midnight.getTimeInMillis() - DAY;
    // the agent started late in the evening two days ago; yesterday it reloaded early in the morning and sent a heartbeat
    write(new File(home, new SimpleDateFormat("'javarebel_'yyyyMMdd'.stats'", Locale.US).format(yesterday - DAY)),
        "startup:" + (yesterday - 3600 * 1000) + ":1:512\n");
    long reload = yesterday + 3600 * 1000;
    write(new File(home, "javarebel.stats"), reload + "\n--- heartbeat ---:" + (reload + 1) + "\n" + (reload + 2) + "\n");

    MetricsStatistics stats = new MetricsStatisticsImpl(home, false);
    assertEquals(1, stats.getRedeployCountThisHeartbeatInterval());
    List<MetricsStatistics.Daily> days = stats.getDailyStatistics(null, midnight.getTimeInMillis());
    assertEquals(2, days.size());
    assertEquals(2, days.get(1).getStat(MetricsStatistics.DailyStatType.RELOAD));
  }

  private static void write(File file, String text) throws Exception {
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }
}
