package org.zeroturnaround.jrebel.ide.common.notifications;

/**
 * Shows notifications in the IDE (a balloon, a tool window, ...). The IDE plugin hands it in at start-up.
 * Links in the HTML body are either http(s) URLs or actions of the plugin such as <code>openLicenseActivation</code>.
 */
public interface UserNotificationRenderer {

  void show(Notification notification);

  /** The notification's show time has passed or its condition no longer holds. */
  void hide(Notification notification);
}
