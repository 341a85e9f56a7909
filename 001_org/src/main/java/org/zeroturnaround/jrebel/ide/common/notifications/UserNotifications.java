package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.zeroturnaround.common.util.Clock;
import org.zeroturnaround.common.util.SystemClock;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Schedules the plugin's notifications and hands them to the renderers. A notification is shown after its first
 * delay; a recurring one again after each recurring delay. Its condition is checked before each show and, for a
 * recurring or unavoidable one, also on every tick while it is shown: once false, the notification is withdrawn for
 * good.
 */
public class UserNotifications {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(UserNotifications.class);
  private static final long TICK_MILLIS = 1000;
  private static final UserNotifications instance = new UserNotifications(new SystemClock());

  private final Clock clock;
  private final List<UserNotificationRenderer> renderers = new CopyOnWriteArrayList<UserNotificationRenderer>();
  private final List<Notification> notifications = new ArrayList<Notification>();
  private ScheduledExecutorService timer;

  UserNotifications(Clock clock) {
    this.clock = clock;
  }

  public static UserNotifications getInstance() {
    return instance;
  }

  public void addUserNotificationRenderer(UserNotificationRenderer renderer) {
    renderers.add(renderer);
  }

  public Notification.Builder startNotification(Repeat repeat, Area area, Level level) {
    return new Notification.Builder(this, repeat, area, level);
  }

  synchronized void send(Notification notification) {
    if (notification.getLevel() == Level.OFF) {
      return;
    }
    notification.nextShowTime = clock.currentTimeMillis() + notification.delayBeforeFirstShow;
    notifications.add(notification);
    if (timer == null) {
      timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "jrebel-notifications");
        t.setDaemon(true);
        return t;
      });
      timer.scheduleWithFixedDelay(this::tick, TICK_MILLIS, TICK_MILLIS, TimeUnit.MILLISECONDS);
    }
    timer.execute(this::tick);
  }

  /** Shows what is due, hides what has been shown long enough, withdraws what no longer holds. */
  synchronized void tick() {
    long now = clock.currentTimeMillis();
    for (Notification n : new ArrayList<Notification>(notifications)) {
      boolean due = now >= n.nextShowTime;
      if (!due && (!n.shown || n.getRepeat() == Repeat.ONCE && !n.unavoidable)) {
        hideIfShownLongEnough(n, now);
        continue;
      }
      if (!isValid(n)) {
        log.debug("Withdrawing notification {}", n.getTitle());
        notifications.remove(n);
        hide(n);
        continue;
      }
      hideIfShownLongEnough(n, now);
      if (due) {
        show(n, now);
      }
    }
  }

  private void hideIfShownLongEnough(Notification n, long now) {
    if (n.shown && now >= n.hideTime) {
      hide(n);
      if (n.getRepeat() == Repeat.ONCE) {
        notifications.remove(n);
      }
    }
  }

  private boolean isValid(Notification n) {
    try {
      return n.isValid(this);
    }
    catch (RuntimeException e) {
      log.warn("Notification condition failed", e);
      return false;
    }
  }

  private void show(Notification n, long now) {
    hide(n);
    n.shown = true;
    n.hideTime = n.unavoidable ? Long.MAX_VALUE : now + n.getTimeToShow();
    n.nextShowTime = n.getRepeat() == Repeat.RECURRING ? now + n.delayBeforeRecurringShow : Long.MAX_VALUE;
    for (UserNotificationRenderer renderer : renderers) {
      try {
        renderer.show(n);
      }
      catch (RuntimeException e) {
        log.error("Notification renderer failed", e);
      }
    }
    n.fire(NotificationEvent.SHOWN, this);
  }

  private void hide(Notification n) {
    if (!n.shown) {
      return;
    }
    n.shown = false;
    for (UserNotificationRenderer renderer : renderers) {
      try {
        renderer.hide(n);
      }
      catch (RuntimeException e) {
        log.error("Notification renderer failed", e);
      }
    }
  }
}
