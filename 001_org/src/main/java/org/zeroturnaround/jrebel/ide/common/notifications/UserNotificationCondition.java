package org.zeroturnaround.jrebel.ide.common.notifications;

import java.io.Serializable;

/**
 * Checked before each show of a notification and while it is shown: once it is false, the notification is withdrawn.
 */
public interface UserNotificationCondition extends Serializable {

  boolean isNotificationValid(UserNotifications source, Notification notification);
}
