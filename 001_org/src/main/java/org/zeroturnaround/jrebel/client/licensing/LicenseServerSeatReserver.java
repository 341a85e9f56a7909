package org.zeroturnaround.jrebel.client.licensing;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Reserves a licence server seat when the licence is valid but holds no seat, and lets the {@link Watcher} re-read the status.
 */
public class LicenseServerSeatReserver implements Watcher.Listener {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(LicenseServerSeatReserver.class);

  private static final LicenseServerSeatReserver INSTANCE = new LicenseServerSeatReserver();

  /** Called by {@link Watcher} once it is initialized. */
  public static void init() {
    Watcher.listenForLicenseChange(INSTANCE);
    LicensingStatus status = Watcher.getLastLicensingStatus();
    if (status != null) {
      INSTANCE.licenseStatusChanged(status);
    }
  }

  public void licenseStatusChanged(LicensingStatus status) {
    if (!status.isValid() || status.isValidWithSeat()) {
      return;
    }
    Thread thread = new Thread(new Runnable() {
      public void run() {
        try {
          log.debug("reserving a license server seat: " + JRebelLicensing.getInstance().reserveSeat());
          Watcher.wakeup();
        }
        catch (Exception e) {
          log.warn("could not reserve a license server seat: " + e);
        }
      }
    }, "rebel.seat");
    thread.setDaemon(true);
    thread.start();
  }
}
