package org.zeroturnaround.jrebel.client.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.talnolio.jrebel.ide.common.CoreType;
import com.talnolio.jrebel.ide.common.IDEType;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.zeroturnaround.javarebel.SDKLicenseInfoImpl;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.jrebel.client.TestClientAdapter;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

/** When the NPS survey shows, and what a score sends. */
public class NPSTest {

  private static final long DAY = 24L * 3600 * 1000;
  // first int 10: the guid's 30-day window starts on day 11 of the half-year; even first byte: sub-group A (shown after 10 s)
  private static final String GUID = Base64.getEncoder().encodeToString(new byte[] {0, 0, 0, 10, 1, 2, 3, 4});
  private static long now;
  private static Preferences prefs;

  @BeforeClass
  public static void start() {
    TestClientAdapter.install();
    Calendar day11 = Calendar.getInstance();
    day11.clear();
    day11.set(2026, Calendar.JANUARY, 11, 12, 0);
    now = day11.getTimeInMillis();
    NPSStartup.CLOCK = () -> now;
    prefs = PreferencesWrapper.getInstance().getPrefs();
    prefs.put("jr_installation_guid", GUID);
    Watcher.dispose();
    Watcher.init(() -> null);
  }

  @AfterClass
  public static void stop() {
    Watcher.dispose();
  }

  @Before
  public void clearNpsPrefs() {
    for (String key : new String[] {"ide.nps.last-close-time", "ide.nps.last-show-time", "ide.nps.show-count", "nps.time-submitted"}) {
      prefs.remove(key);
    }
  }

  private static LicensingStatus licenceActivated(long ago) {
    Calendar from = Calendar.getInstance();
    from.setTimeInMillis(now - ago);
    return new LicensingStatus(new SDKLicenseInfoImpl.Builder().valid(true).guid("user-1").email("ann@example.com")
        .licenseSource(4).licenseType(131).typeAsString("Enterprise").validFrom(from).build(), null);
  }

  @Test
  public void surveyShowsAndTheScoreIsSentInTheBrowser() throws Exception {
    BlockingQueue<Long> shown = new LinkedBlockingQueue<Long>();
    NPSStartup.init(shown::add);
    Watcher.gotSomeLicensingStatus(licenceActivated(3 * DAY));
    assertEquals(Long.valueOf(10000L), shown.poll(1, TimeUnit.SECONDS));

    NPSStartup.onNotificationDisplayed();
    new NPSSender(IDEType.ECLIPSE, CoreType.LEGACY).report(9, 0, "jdeveloper12");
    String url = TestClientAdapter.lastOpenedUrl;
    String prefix = "https://api.talnolio.com/event/nps/jdeveloper12?payload=";
    assertTrue(url, url.startsWith(prefix));
    JSONObject json = (JSONObject) JSONValue.parse(new String(Base64.getDecoder().decode(url.substring(prefix.length())), StandardCharsets.UTF_8));
    assertEquals(9L, json.get("score"));
    assertEquals(now / 1000, json.get("last_surveyed"));
    assertEquals("user-1", json.get("zt_user_id"));
    assertEquals("ann@example.com", json.get("email"));
    Map<?, ?> properties = (Map<?, ?>) json.get("properties");
    assertEquals("eclipse", properties.get("ide"));
    assertEquals("legacy-core", properties.get("jrebel-core"));
    assertEquals("Enterprise", properties.get("license-type"));
    assertEquals("0", properties.get("notification-showing-time_amount"));
    assertEquals("9", prefs.get("nps.score"));

    // the submit starts the 180-day pause
    assertFalse(NPSStartup.initNPS(licenceActivated(3 * DAY)));
  }

  @Test
  public void gates() {
    assertFalse(NPSStartup.initNPS(licenceActivated(2 * 3600 * 1000L))); // activated less than a day ago
    assertFalse(NPSStartup.initNPS(new LicensingStatus(null, "You do not have a valid license!")));

    assertTrue(NPSSender.shouldShowForGuid(GUID, now - 181 * DAY, now - 14 * DAY));
    assertFalse(NPSSender.shouldShowForGuid(GUID, now - 180 * DAY, 0L));
    assertFalse(NPSSender.shouldShowForGuid(GUID, 0L, now - 13 * DAY));
    NPSStartup.CLOCK = () -> now + 30 * DAY; // day 41: past the guid's window
    assertFalse(NPSSender.shouldShowForGuid(GUID, 0L, 0L));
    NPSStartup.CLOCK = () -> now;

    NPSStartup.PREF_NEVER_AGAIN_CLICKED.setValue(true);
    assertFalse(NPSStartup.initNPS(licenceActivated(3 * DAY)));
    NPSStartup.PREF_NEVER_AGAIN_CLICKED.setValue(false);

    // shown twice and closed without an answer: paused like a submit
    NPSStartup.onNotificationDisplayed();
    NPSStartup.onNotificationDisplayed();
    NPSStartup.onNotificationClosed();
    assertEquals(String.valueOf(now), prefs.get("ide.nps.last-close-time"));
    assertFalse(NPSSender.shouldShowForGuid(GUID, now, 0L));
  }
}
