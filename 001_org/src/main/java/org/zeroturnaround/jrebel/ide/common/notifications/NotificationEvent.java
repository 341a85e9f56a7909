package org.zeroturnaround.jrebel.ide.common.notifications;

/**
 * What happened to a notification, told to its {@link UserNotificationEventListener}s.
 */
public enum NotificationEvent {
  SHOWN
}
