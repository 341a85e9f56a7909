package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Keeps what it is asked to show and hide, as "<LEVEL> <title>: <body>" and "hide <title>". */
public class RecordingRenderer implements UserNotificationRenderer {

  public final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
  public volatile Notification last;

  public void show(Notification notification) {
    last = notification;
    events.add(notification.getLevel() + " " + notification.getTitle() + ": " + notification.getHtmlBody());
  }

  public void hide(Notification notification) {
    events.add("hide " + notification.getTitle());
  }

  /** The next event within the given seconds, or null. */
  public String next(int seconds) throws InterruptedException {
    return events.poll(seconds, TimeUnit.SECONDS);
  }
}
