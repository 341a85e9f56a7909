package org.zeroturnaround.jrebel.ide.common.notifications;

/**
 * Severity of a notification; {@link #OFF} notifications are not shown.
 */
public enum Level {
  OFF, INFO, WARNING, ERROR
}
