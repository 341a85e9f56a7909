package org.zeroturnaround.jrebel.ide.common.notifications;

public interface UserNotificationEventListener {

  void onNotificationEvent(NotificationEvent event, UserNotifications source, Notification notification);
}
