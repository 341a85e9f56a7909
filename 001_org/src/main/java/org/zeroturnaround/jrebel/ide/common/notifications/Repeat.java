package org.zeroturnaround.jrebel.ide.common.notifications;

/**
 * Whether a notification is shown once or comes again after its recurring delay while its condition holds.
 */
public enum Repeat {
  ONCE, RECURRING
}
