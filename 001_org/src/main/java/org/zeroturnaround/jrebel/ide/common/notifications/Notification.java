package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

/**
 * A notification sent through {@link UserNotifications}; made with its {@link Builder}.
 */
public class Notification {

  static final long DEFAULT_TIME_TO_SHOW = TimeUnit.MINUTES.toMillis(1);
  static final long SHORT_TIME_TO_SHOW = TimeUnit.SECONDS.toMillis(10);
  static final long DEFAULT_RECURRING_DELAY = TimeUnit.HOURS.toMillis(1);

  private final Repeat repeat;
  private final Area area;
  private final Level level;
  private final HtmlMessageProducer message;
  final long delayBeforeFirstShow;
  final long delayBeforeRecurringShow;
  private final long timeToShow;
  private final long timeToStartFadeoff;
  private final UserNotificationCondition condition;
  final boolean unavoidable;
  private final List<UserNotificationEventListener> listeners;
  private final Map<String, String> properties;

  // state, kept by UserNotifications
  long nextShowTime;
  long hideTime;
  boolean shown;

  private Notification(Builder b) {
    repeat = b.repeat;
    area = b.area;
    level = b.level;
    message = b.message;
    delayBeforeFirstShow = b.delayBeforeFirstShow;
    delayBeforeRecurringShow = b.delayBeforeRecurringShow;
    timeToShow = b.timeToShow;
    timeToStartFadeoff = b.timeToStartFadeoff;
    condition = b.condition;
    unavoidable = b.unavoidable;
    listeners = new ArrayList<UserNotificationEventListener>(b.listeners);
    properties = new HashMap<String, String>(b.properties);
  }

  public Repeat getRepeat() {
    return repeat;
  }

  public Area getArea() {
    return area;
  }

  public Level getLevel() {
    return level;
  }

  public String getTitle() {
    return message.getTitle();
  }

  public String getHtmlBody() {
    return message.getHtmlBody();
  }

  /** How long the notification stays shown, in milliseconds. */
  public long getTimeToShow() {
    return timeToShow;
  }

  /** After how many milliseconds of showing the renderer starts fading the notification out; 0 for no fading. */
  public long getTimeToStartFadeoff() {
    return timeToStartFadeoff;
  }

  public String getProperty(String key) {
    return properties.get(key);
  }

  boolean isValid(UserNotifications source) {
    return condition == null || condition.isNotificationValid(source, this);
  }

  void fire(NotificationEvent event, UserNotifications source) {
    for (UserNotificationEventListener listener : listeners) {
      listener.onNotificationEvent(event, source, this);
    }
  }

  public static class Builder {
    private final UserNotifications userNotifications;
    private final Repeat repeat;
    private final Area area;
    private final Level level;
    private HtmlMessageProducer message = new HtmlMessageProducer("", "");
    private long delayBeforeFirstShow;
    private long delayBeforeRecurringShow = DEFAULT_RECURRING_DELAY;
    private long timeToShow = DEFAULT_TIME_TO_SHOW;
    private long timeToStartFadeoff;
    private UserNotificationCondition condition;
    private boolean unavoidable;
    private final List<UserNotificationEventListener> listeners = new ArrayList<UserNotificationEventListener>();
    private final Map<String, String> properties = new HashMap<String, String>();

    Builder(UserNotifications userNotifications, Repeat repeat, Area area, Level level) {
      this.userNotifications = userNotifications;
      this.repeat = repeat;
      this.area = area;
      this.level = level;
    }

    public Builder setMessage(HtmlMessageProducer message) {
      this.message = message;
      return this;
    }

    /** Show as soon as it is sent, without a first delay. */
    public Builder immediate() {
      delayBeforeFirstShow = 0;
      return this;
    }

    /** Shown only for a short time. */
    public Builder asShortNotification() {
      timeToShow = SHORT_TIME_TO_SHOW;
      return this;
    }

    public Builder setDelayBeforeFirstShow(long millis) {
      delayBeforeFirstShow = millis;
      return this;
    }

    /** For {@link Repeat#RECURRING}: the time from one show to the next. */
    public Builder setDelayBeforeRecurringShow(long millis) {
      delayBeforeRecurringShow = millis;
      return this;
    }

    public Builder setTimeToShowInMilliseconds(long millis) {
      timeToShow = millis;
      return this;
    }

    public Builder setTimeToStartFadeoff(long millis) {
      timeToStartFadeoff = millis;
      return this;
    }

    public Builder setCondition(UserNotificationCondition condition) {
      this.condition = condition;
      return this;
    }

    /** The notification stays shown, whatever its show time, until the condition no longer holds. */
    public Builder setUnavoidable(UserNotificationCondition condition) {
      this.condition = condition;
      this.unavoidable = true;
      return this;
    }

    public Builder addStateListener(UserNotificationEventListener listener) {
      listeners.add(listener);
      return this;
    }

    public Builder addProperty(String key, String value) {
      properties.put(key, value);
      return this;
    }

    public void send() {
      userNotifications.send(new Notification(this));
    }
  }
}
