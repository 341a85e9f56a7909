package org.zeroturnaround.jrebel.ide.common;

import static org.junit.Assert.*;

import com.talnolio.jrebel.ide.common.IdeInstance;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.zeroturnaround.jrebel.client.TestClientAdapter;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationEvent;
import org.zeroturnaround.jrebel.ide.common.notifications.RecordingRenderer;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotificationRenderer;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

/** The IDE start-up template, the notifications it wires up and the support onboarding notice it schedules. */
public class CommonStartupTest {

  private static final RecordingRenderer renderer = new RecordingRenderer();
  private static final AtomicInteger jvmCacheInits = new AtomicInteger();

  static class TestStartup extends CommonStartup {
    protected IdeInstance createAndGetIdeInstance() {
      final Map<String, String> map = new HashMap<String, String>();
      return new IdeInstance() {
        public Storage storage() {
          return new Storage() {
            public String getString(String key) { return map.get(key); }
            public void setString(String key, String value) { map.put(key, value); }
          };
        }
      };
    }

    protected void initJvmCache() {
      jvmCacheInits.incrementAndGet();
    }

    protected UserNotificationRenderer getUserNotificationRenderer() {
      return renderer;
    }

    protected void initJRebelClientAdapter() {
      TestClientAdapter.install();
    }
  }

  @Test
  public void startsOnceAndRendersNotifications() throws Exception {
    System.setProperty("rebel.base", Files.createTempDirectory("jrebel-home").toString());
    System.setProperty("rebel.ide.test.fast_support_notification", "true");
    new TestStartup().start();
    new TestStartup().start();
    assertEquals(1, jvmCacheInits.get());
    assertTrue(JRebelClientAdapter.getInstance() instanceof TestClientAdapter);
    IdeInstance.getInstance().storage().setString("k", "v");
    assertEquals("v", IdeInstance.getInstance().storage().getString("k"));
    assertNotNull(PreferencesWrapper.getInstance().getPrefs().get("rebel.first.install.timestamp"));

    final AtomicInteger shown = new AtomicInteger();
    UserNotifications.getInstance().startNotification(Repeat.RECURRING, Area.IDE, Level.INFO)
        .setMessage(new HtmlMessageProducer("Tip", "<a href=\"#options\">options</a>"))
        .setDelayBeforeRecurringShow(1500).setTimeToShowInMilliseconds(500)
        .addStateListener((event, source, n) -> { if (event == NotificationEvent.SHOWN) shown.incrementAndGet(); })
        .setCondition((source, n) -> shown.get() < 2).send();
    assertEquals("INFO Tip: <a href=\"#options\">options</a>", renderer.next(2));
    assertEquals("hide Tip", renderer.next(2));
    assertEquals("INFO Tip: <a href=\"#options\">options</a>", renderer.next(3));
    assertEquals("hide Tip", renderer.next(2));

    // the support onboarding notice comes 5 s after the start (test property), once
    String help = renderer.next(6);
    assertTrue(help, help.startsWith("INFO Need help with JRebel?: Issues with JRebel?"));
    Thread.sleep(200); // the SHOWN event follows the rendering
    assertEquals(Integer.valueOf(1), PreferencesWrapper.getInstance().getIntegerPref("ide-support.onboarding-notification-nr-times-shown", 0).getValue());
    assertEquals(2, shown.get());
    assertNull("stays shown", renderer.events.poll(1500, TimeUnit.MILLISECONDS));
  }
}
