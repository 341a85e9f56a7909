/*
 * Turns a notification string made of URL-encoded key=value pairs joined by '&' into an IDE popup.
 * processInput skips blank input, then showPopup runs parseParams to build a Properties map and
 * parseMessage to filter it into an IdeMessage. A non-null message is sent once through
 * UserNotifications, tagged with this instance's serverId. A NullPointerException raised anywhere
 * on that path is logged with the raw input instead of being passed to the caller.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.Properties;

import org.apache.commons.codec.net.URLCodec;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;
import org.zeroturnaround.jrebel.ide.common.utils.StringUtils;

/**
 * This class implements the {@link NotificationServer} to
 * IntelliJ/Eclipse messages protocol.
 * 
 */
public class NotificationProtocol {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(NotificationProtocol.class);
  /**
   * Property name under which serverId is attached to each notification sent by showPopup.
   */
  public static final String KEY_NOTIFICATION_SERVER_ID = "notificationServerId";

  private final String serverId;

  /**
   * Immutable holder passed from parseMessage to showPopup.
   */
  static class IdeMessage {
    private final String title;
    private final Level level;
    private final String message;

    private IdeMessage(String title, Level level, String message) {
      this.title = title;
      this.level = level;
      this.message = message;
    }
  }

  // Maximum length of the popup title before it is shortened.
  public static final int MAX_CHARS_IN_TEXT = 70;

  // Constructor
  public NotificationProtocol(String serverId) {
    this.serverId = serverId;
  }

  /**
   * Shows a popup if input was parsed successfully.
   */
  public void processInput(String input, boolean isNotifyOnReloadFailure) {
    if (input == null || input.trim().isEmpty()) {
      return;
    }
    try {
      showPopup(input, isNotifyOnReloadFailure);
    }
    catch (NullPointerException e) {
      log.error("Illegal notification received: \n[" + input + "]");
    }
  }

  private void showPopup(String input, boolean isNotifyOnReloadFailure) {
    NotificationProtocol.IdeMessage ideMessage = parseMessage(parseParams(input), isNotifyOnReloadFailure);
    if (ideMessage == null) {
      return;
    }

    // The title is shortened to MAX_CHARS_IN_TEXT characters by StringUtils.ellipsify; the message
    // body is passed on unchanged.
    UserNotifications.getInstance()
        .startNotification(Repeat.ONCE, Area.CORE, ideMessage.level)
        .setMessage(new HtmlMessageProducer(StringUtils.ellipsify(ideMessage.title, NotificationProtocol.MAX_CHARS_IN_TEXT), ideMessage.message)).immediate().addProperty(KEY_NOTIFICATION_SERVER_ID, serverId).send();
  }

  /**
   * Builds the message from the parsed parameters. Returns null if there is
   * nothing to show: no parameters, level OFF, an empty message or a reload
   * notification while reload failure notifications are disabled.
   */
  @Nullable
  NotificationProtocol.IdeMessage parseMessage(@NotNull Properties params, boolean isNotifyOnReloadFailure) {
    if (params.isEmpty()) {
      return null;
    }
    // Missing keys fall back to defaults, so "message=Hi" alone yields title "JRebel" at INFO
    // level.
    String title = params.getProperty(TITLE, "JRebel");
    String levelStr = params.getProperty(LEVEL, "INFO");
    IdeLevel level = IdeLevel.getById(levelStr);
    String message = params.getProperty(MESSAGE);
    Level notificationLevel = level.getNotificationLevel();

    if (notificationLevel == Level.OFF) {
      return null;
    }

    if (message == null || message.trim().isEmpty()) {
      log.error("Got empty notification from the core");
      return null;
    }

    String category = params.getProperty(CATEGORY);
    // Only a category of exactly "reload", read from the "type" key, is gated by the flag; any
    // other or absent category always passes.
    boolean allowPopup = !"reload".equals(category) || isNotifyOnReloadFailure;
    if (!allowPopup) {
      return null;
    }

    return new NotificationProtocol.IdeMessage(title, notificationLevel, message);
  }


  /**
   * Parses parameters from the input string.
   */
  Properties parseParams(String input) {
    Properties properties = new Properties();
    if (input == null || input.trim().isEmpty()) {
      return properties;
    }
    // Keys are decoded, trimmed and lowercased, but values are only decoded. A repeated key
    // overwrites the earlier one.
    String[] splitted = input.split("\\&");
    // URLCodec turns '+' into a space and decodes %XX escapes as UTF-8.
    URLCodec codec = new URLCodec("UTF-8");
    for (String token : splitted) {
      try {
        // A token without '=' is skipped. For "a=b=c" the split has three parts and only "b" is
        // stored.
        String[] split = token.split("=");
        if (split.length >= 2) {
          String propertyName = codec.decode(split[0]).trim().toLowerCase();
          String propertyValue = codec.decode(split[1]);
          properties.setProperty(propertyName, propertyValue);
        }
      }
      catch (Exception e) {
        log.error(e);
      }
    }
    return properties;
  }

  private static enum IdeLevel {
    OFF("OFF", Level.OFF),
    INFO("INFO", Level.INFO), WARN("WARN", Level.WARNING), ERROR("ERROR", Level.ERROR);

    private String id;

    private Level level;

    IdeLevel(String id, Level level) {
      this.id = id;
      this.level = level;
    }

    public String getId() {
      return id;
    }

    public Level getNotificationLevel() {
      return level;
    }

    /**
     * Matching is exact and case-sensitive, so "warn", null or any unknown id maps to INFO.
     */
    public static IdeLevel getById(String id) {
      if (ERROR.getId().equals(id)) {
        return ERROR;
      }
      if (WARN.getId().equals(id)) {
        return WARN;
      }
      if (OFF.getId().equals(id)) {
        return OFF;
      }
      return INFO;
    }
  }

  // Parameter keys
  public static final String MESSAGE = "message";
  public static final String LEVEL = "level";
  public static final String CATEGORY = "type";
  public static final String TITLE = "title";
}
