package org.zeroturnaround.common.util;

import java.util.concurrent.atomic.AtomicBoolean;

import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Notices when the computer wakes up from sleep or hibernation (the clock jumps well past a short pause) and then
 * has the licence {@link Watcher} refresh the licensing status.
 */
public class HibernateDetector {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(HibernateDetector.class);
  private static final HibernateDetector instance = new HibernateDetector();
  private static final long PAUSE_MILLIS = 10 * 1000L;
  private static final long JUMP_MILLIS = 60 * 1000L;

  private final AtomicBoolean started = new AtomicBoolean();

  public static HibernateDetector getInstance() {
    return instance;
  }

  /** Starts watching in a daemon thread; only the first call does anything. */
  public void start() {
    if (started.getAndSet(true)) {
      return;
    }
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        long last = System.currentTimeMillis();
        while (true) {
          try {
            Thread.sleep(PAUSE_MILLIS);
          }
          catch (InterruptedException e) {
            return;
          }
          long now = System.currentTimeMillis();
          if (now - last > PAUSE_MILLIS + JUMP_MILLIS) {
            log.info("Woke up after {} ms of sleep, refreshing the licensing status", now - last - PAUSE_MILLIS);
            Watcher.wakeup();
          }
          last = now;
        }
      }
    }, "rebel-hibernate-detector");
    thread.setDaemon(true);
    thread.start();
  }
}
