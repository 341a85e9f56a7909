package org.zeroturnaround.jrebel.ide.common.notifications;

import static org.junit.Assert.*;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.BeforeClass;
import org.junit.Test;
import org.zeroturnaround.jrebel.client.TestClientAdapter;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

/** The scheduling rules: first delay, show time, recurrence, condition checks and withdrawal. */
public class UserNotificationsTest {

  private final AtomicLong now = new AtomicLong(1000);
  private final UserNotifications notifications = new UserNotifications(now::get);
  private final RecordingRenderer renderer = new RecordingRenderer();

  @BeforeClass
  public static void adapter() {
    TestClientAdapter.install();
  }

  private void at(long time) {
    now.set(time);
    notifications.tick();
  }

  @Test
  public void recurringShowsAgainUntilItsConditionFails() {
    notifications.addUserNotificationRenderer(renderer);
    final AtomicBoolean valid = new AtomicBoolean(true);
    notifications.startNotification(Repeat.RECURRING, Area.LICENSING, Level.WARNING)
        .setMessage(new HtmlMessageProducer("<html><head><title>T</title></head><body>B</body></html>"))
        .setDelayBeforeFirstShow(100).setDelayBeforeRecurringShow(1000).setTimeToShowInMilliseconds(300)
        .setCondition((source, n) -> valid.get()).send();
    at(1050);
    assertNull(renderer.events.poll());
    at(1100);
    assertEquals("WARNING T: B", renderer.events.poll());
    at(1400);
    assertEquals("hide T", renderer.events.poll());
    at(2099);
    assertNull(renderer.events.poll());
    at(2100);
    assertEquals("WARNING T: B", renderer.events.poll());
    // a condition that turns false withdraws the shown notification at once, and for good
    valid.set(false);
    at(2101);
    assertEquals("hide T", renderer.events.poll());
    valid.set(true);
    at(10000);
    assertNull(renderer.events.poll());
  }

  @Test
  public void conditionIsCheckedBeforeADelayedShow() {
    notifications.addUserNotificationRenderer(renderer);
    final AtomicBoolean valid = new AtomicBoolean(true);
    notifications.startNotification(Repeat.ONCE, Area.JREBEL, Level.INFO).setMessage(new HtmlMessageProducer("Later", "x"))
        .setDelayBeforeFirstShow(500).setCondition((source, n) -> valid.get()).send();
    notifications.startNotification(Repeat.ONCE, Area.CORE, Level.ERROR).setMessage(new HtmlMessageProducer("Now", "y"))
        .immediate().asShortNotification().setCondition((source, n) -> { throw new IllegalStateException("too early"); }).send();
    notifications.startNotification(Repeat.ONCE, Area.CORE, Level.OFF).setMessage(new HtmlMessageProducer("Off", "z")).send();
    valid.set(false);
    at(1500);
    at(100000);
    // a failing condition counts as false; OFF is never shown
    assertNull(renderer.events.poll());
  }

  @Test
  public void unavoidableStaysUntilWithdrawnAndOnceStaysItsShowTime() {
    notifications.addUserNotificationRenderer(renderer);
    final AtomicBoolean valid = new AtomicBoolean(true);
    final AtomicBoolean onceValid = new AtomicBoolean(true);
    notifications.startNotification(Repeat.RECURRING, Area.REMOTING, Level.INFO).setMessage(new HtmlMessageProducer("U", "u"))
        .setUnavoidable((source, n) -> valid.get()).send();
    notifications.startNotification(Repeat.ONCE, Area.REMOTING, Level.INFO).setMessage(new HtmlMessageProducer("O", "o"))
        .setUnavoidable((source, n) -> valid.get()).send();
    notifications.startNotification(Repeat.ONCE, Area.IDE, Level.INFO).setMessage(new HtmlMessageProducer("S", "s"))
        .asShortNotification().setCondition((source, n) -> onceValid.get()).send();
    at(1000);
    assertEquals("INFO U: u", renderer.events.poll());
    assertEquals("INFO O: o", renderer.events.poll());
    assertEquals("INFO S: s", renderer.events.poll());
    // a shown one-off notification is not withdrawn by its condition
    onceValid.set(false);
    at(1001);
    assertNull(renderer.events.poll());
    at(1000 + Notification.SHORT_TIME_TO_SHOW);
    assertEquals("hide S", renderer.events.poll());
    at(1000000);
    assertNull(renderer.events.poll());
    valid.set(false);
    at(1000001);
    assertEquals("hide U", renderer.events.poll());
    assertEquals("hide O", renderer.events.poll());
  }

}
