package org.zeroturnaround.jrebel.ide.common.notifications;

/**
 * The part of the plugin a notification comes from.
 */
public enum Area {
  CORE, LICENSING, REMOTING, JREBEL, IDE
}
