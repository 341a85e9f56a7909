package org.zeroturnaround.jrebel.client.licensing;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.utils.LicenseUtils;

/**
 * Keeps track of user's jrebel licensing info. Invokes callbacks when licensing status
 *   changes.
 */
public class Watcher {
  private final static Log log = JRebelClientAdapter.getInstance().getLogger(Watcher.class);

  /** Minimum pause between refreshes of the license status in the refreshThread **/
  static volatile long delayRefreshIntervalSeconds = 3600L;
  
  /** Delay for timer to check License API availibility, launched by the timer **/ 
  static volatile long delayApiAvailabilityCheck = 60000L;

  /** poller start timestamp, 0 if not polling **/
  private long pollStartTime = 0;
  /** only instance of Watcher, or null if not initialized **/
  private static final AtomicReference<Watcher> instance = new AtomicReference<Watcher>();

  //------------ fields related with Watcher instance is initializing--------------------------
  
  private final LicensingGetter licensingGetter;
  /**
   * thread that wakes up regularly and fires licensing requests
   **/
  private volatile Thread refreshThread;

  /**
   * previously received status. may be null, in which case there wasn't yet any.
   **/
  volatile LicensingStatus lastLicensingStatus;

  /**
   * Listeners for license add/change/remove are stored here.
   * Listener invocations should be caught and logged
   */
  private final CopyOnWriteArrayList<Listener> licenseStatusChangeListeners = new CopyOnWriteArrayList<Listener>();

  //------------------------------------------------------------
  
  /**
   * shared by all the availability checks
   */
  private static final AtomicBoolean trialRegistrationAPIAvailable = new AtomicBoolean();
  
  /**
   * timer to check License API Availibility if API is not ready
   */
  private static final AtomicReference<Timer> licenseAvailCheckTimer = new AtomicReference<Timer>();

  //------------------------------------------------

  private Watcher(@NotNull LicensingGetter getter) {
    this.licensingGetter = getter;
    
    log.trace("isProbablyLicenseServer: " + isProbablyLicenseServer());
    log.trace("licensingGetter is null: " + (licensingGetter == null));

    // When a license server is preferred, the first status is a loading placeholder instead of a
    // synchronous query.
    if (isProbablyLicenseServer()) {
      lastLicensingStatus = LicensingStatus.createInitialLoadingStatus();
    }
    else if (licensingGetter != null) {
      JRebelLicensing licensing = licensingGetter.getLicensing();
      if (licensing != null) {
        lastLicensingStatus = licensingGetter.getLicensing().getLicensingStatus();
        log.trace("got status: " + lastLicensingStatus);
      }
      else {
        log.trace("No jrebel license from licensing getter");
      }
    }
  }
  
  static void init(@NotNull final LicensingGetter licensingGetter, @NotNull List<Listener> listeners, boolean test) {
    if (instance.get() == null) {
      final Watcher newone = new Watcher(licensingGetter);
      
      if (test)
        delayApiAvailabilityCheck = 500; //0.5 sec
 
      // The Watcher is built before the compare-and-set, so a caller that loses the race builds
      // one that is dropped, and its constructor may already have queried licensing. Listeners are
      // added only after publishing, because listenForLicenseChange ignores calls while no
      // instance is set.
      if (!instance.compareAndSet(null, newone)) {
        // lost a race
        return;
      }

      // assign listeners only once
      for(Listener l : listeners)
        listenForLicenseChange(l);
      // The initial status goes only to the listeners passed in here, on the calling thread.
      if (newone.lastLicensingStatus != null) {
        for(Listener l : listeners)
          l.licenseStatusChanged(newone.lastLicensingStatus);
      }

      LicenseServerSeatReserver.init();

      newone.refreshThread = new Thread(new Runnable() {
        public void run() {
          // The loop holds this Watcher's monitor while refreshing. wait() releases it so
          // gotSomeLicensingStatus and wakeup can enter, and a status reported from another thread
          // during a refresh blocks until the refresh finishes.
          synchronized (newone) {
            while (!Thread.currentThread().isInterrupted()) {
              try {
                newone.refreshLicenseStatus();
              }
              catch (Exception e) {
                log.error(e);
              }
              try {
                log.trace("waiting for " + delayRefreshIntervalSeconds + " sec");
                // The interval is re-read on every pass: 3600 s waits 3,600,000 ms and 60 s while
                // polling waits 60,000 ms. notifyAll cuts the wait short.
                newone.wait(delayRefreshIntervalSeconds * 1000); // this is interruptable
              }
              catch (InterruptedException ie) {
                log.trace("Watcher shutting down");
                // wait() clears the interrupt flag when it throws, so it is set again to end the
                // while loop.
                Thread.currentThread().interrupt(); // let outer loop stop
              }
            }
          }
        }
      }, "rebel.lwatch");
      // A daemon thread never keeps the JVM alive.
      newone.refreshThread.setDaemon(true);
      newone.refreshThread.start();
    }
    else {
      log.warn("Watcher already initialized");
    }
  }

  public static void init(@NotNull LicensingGetter licensingGetter) {
    init(licensingGetter, new ArrayList<Listener>());
  }
  
  public static void init(@NotNull LicensingGetter licensingGetter, @NotNull List<Listener> listeners) {
    init(licensingGetter, listeners, false);
  }

  /**
   * @throws IllegalStateException if watcher is not initialized
   **/
  static LicensingGetter licensingGetter() {
    Watcher watcherInstance = instance.get();
    if (watcherInstance == null) {
      throw new IllegalStateException("Licensing accessed before it has been initialized");
    }
    return watcherInstance.licensingGetter;
  }

  /**
   * A null preferred license fails on unboxing and is caught, giving false.
   */
  public boolean isProbablyLicenseServer() {
    try {
      Integer prefLicense = (Integer) JRebelConfiguration.getDefault().preferredLicense().getValue();
      if(
        1 == prefLicense
          ||
        2 == prefLicense
      )
        return true;
    }
    catch(Exception e) {
      // may not be initialized yet, or the config doesn't have the preferredlicense defined
    }
    return false;
  }

  /**
   * Registers a listener to wait for future license changes only.
   * Listeners are invoked from different threads.
   */
  public static void listenForLicenseChange(Listener listener) {
    log.debug("listenForLicenseChange " + listener);
    
    // Before init this does nothing. addIfAbsent drops a listener that is already registered.
    Watcher watcher = instance.get();
    if (watcher != null) {
      watcher.licenseStatusChangeListeners.addIfAbsent(listener);
    }
  }

  /**
   * Unregisters a license status listener.
   */
  public static void removeLicenseChangeListener(Listener listener) {
    log.debug("removeLicenseChangeListener " + listener);
    
    Watcher watcher = instance.get();
    if (watcher != null) {
      watcher.licenseStatusChangeListeners.remove(listener);
    }
  }

  //--------------------------------------
  
  private void refreshLicenseStatus() {
    log.trace("refreshLicenseStatus");

    JRebelLicensing currentLicensing = licensingGetter.getLicensing();
    if (currentLicensing != null) {
      currentLicensing.getLicensingStatus();
    }
  }

  public static void gotSomeLicensingStatus(@Nullable LicensingStatus status) {
    log.trace("gotSomeLicensingStatus() " + status);

    Watcher watcher = instance.get();
    if (watcher != null && status != null) {
      synchronized (watcher) {
        
        // An invalid status may start the availability check timer.
        if(!status.isValid()) {
          isTrialRegistrationAPIAvailable();
        }
        
        // Only a status unequal to the cached one replaces it and notifies listeners.
        if (!status.equals(watcher.lastLicensingStatus)) {
          log.debug("detected change in license. notifying listeners");
          log.debug("previous: " + watcher.lastLicensingStatus);
          log.debug("new: " + status);
          watcher.licenseStatusChanged(status);
        }

        // stop the short polling interval once the poller has run for 25 minutes
        if (watcher.pollStartTime != 0) {
          // Polling every 60 s for up to 25 minutes (1,500,000 ms) gives about 25 extra refreshes.
          // The age is checked only when a status arrives.
          long age = System.currentTimeMillis() - watcher.pollStartTime;
          log.trace("poller age is " + (age / 1000) + " seconds");
          if (age > 1500000L) {
            watcher.pollStartTime = 0;
            delayRefreshIntervalSeconds = 3600L;
            log.trace("poller stopped");
          }
        }
      }
    }
  }


  private void licenseStatusChanged(LicensingStatus newStatus) {
    log.trace("licenseStatusChanged() " + newStatus);

    // The cache is updated before listeners run, so getLastLicensingStatus() inside a listener
    // returns the new status. A listener that throws is logged and the rest still run. Iteration
    // uses a snapshot, so listeners added during this loop are not called.
    lastLicensingStatus = newStatus;
    updateRefreshInterval(newStatus);
    
    for (Listener l : licenseStatusChangeListeners) {
      try {
        l.licenseStatusChanged(newStatus);
      }
      catch (Exception e) {
        log.error(e);
      }
    }
  }

  private void updateRefreshInterval(LicensingStatus newStatus) {
    // Each pending status restarts the 25-minute poll window.
    if (newStatus.hasActivationStatus() && newStatus.getActivationStatus().isPending()) {
      // keep polling if not activated yet
      delayRefreshIntervalSeconds = 60L;
      pollStartTime = System.currentTimeMillis();
      // wake the refresh thread so it starts polling
      synchronized (this) {
        // notifyAll needs the monitor. Callers coming from gotSomeLicensingStatus already hold it,
        // and Java lets them re-enter.
        this.notifyAll();
      }
    }
    else {
      delayRefreshIntervalSeconds = 3600L;
    }
    log.trace("updateRefreshInterval to {} seconds", delayRefreshIntervalSeconds);
  }

  // ------------------------------------------

  @Nullable
  public static LicensingStatus getLastLicensingStatus() {
    Watcher watcher = instance.get();
    String message = watcher == null ? "instance is not initialized" : (watcher.lastLicensingStatus != null ? watcher.lastLicensingStatus.toString() : null);
    log.trace("getLastLicensingStatus() " + message);
    return watcher == null ? null : watcher.lastLicensingStatus;
  }

  @Nullable
  public static Licensing.SDKLicenseInfo getLastLicensingInfo() {
    LicensingStatus status = getLastLicensingStatus();
    return status != null ? status.license : null;
  }

  // ------------------------------------------

  public interface Listener {
    /**
     * may be invoked from a variety of threads; listeners are responsible for getting off
     *   to the edt thread (if they need to)
     */
    void licenseStatusChanged(LicensingStatus status);
  }

  /**
   * Wakes up the update thread to refresh licensing status.
   * Can be called e.g. when it is known that the jrebel client might have some dirty data.
   */
  public static void wakeup() {
    Watcher watcher = instance.get();
    if (watcher != null) {
      synchronized (watcher) {
        watcher.notifyAll();
      }
    }
  }
  
  static boolean isApiAvailabilityCheckTimerPresented() {
    return licenseAvailCheckTimer.get() != null;
  }

  /**
   * WARNING: do not call too frequently, may access the cli licensing.
   * Returns true if there is a valid jrebel license.
   */
  public static synchronized boolean hasValidLicense() {
    LicensingStatus lastStatus = getLastLicensingStatus();
    // A loading status is not trusted, so the CLI is asked instead.
    if(lastStatus == null || lastStatus.isLoading()) {
      // no cached status yet, ask the cli licensing
      LicensingStatus currentLicense = JRebelLicensingCLI.getInstance().getLicensingStatus();
      return currentLicense != null && currentLicense.isValid();
    }
    else
      return lastStatus.isValid();
  }

  /**
   * This uses the class-level lock. The timer task calls this method again from the timer thread,
   * so those calls are serialised with other callers. The returned flag keeps its previous value
   * when no licensing is available.
   */
  private static synchronized boolean checkTrialRegistrationAPIAvailable() {
    
    log.trace("Watcher is checking trialRegistrationAPIAvailable status");

    Watcher watcher = instance.get();
    if(watcher != null) {
      JRebelLicensing currentLicensing = watcher.licensingGetter.getLicensing();
      if(currentLicensing != null) {
        trialRegistrationAPIAvailable.set(currentLicensing.isTrialRegistrationAvailable());
      }
    }
        
    final LicensingStatus status = Watcher.getLastLicensingStatus();
    
    final boolean licenseFound = (status != null && status.hasLicense());
    boolean trialRegistrationAPIAvailableVal = trialRegistrationAPIAvailable.get();
    
    if(!licenseFound)  {
      if(!trialRegistrationAPIAvailableVal && licenseAvailCheckTimer.get() == null) {
        log.trace("Create timer to check Registration API availability, delay is " +
            delayApiAvailabilityCheck + "ms");
        
        final Timer timer = new Timer("JRRegAPIAvailCheckTimer", true);

        // Only the caller that installs its timer schedules it. A losing timer is cancelled, so at
        // most one check timer exists. The first check runs after one delay and then repeats every
        // delay: 60,000 ms normally, 500 ms in test.
        if (licenseAvailCheckTimer.compareAndSet(null, timer)) {
          timer.schedule(new TimerTask() {
            @Override
            public void run() {

              if(checkTrialRegistrationAPIAvailable()) {
                log.trace("LicenseAPI is available, timer is cancelling");
                timer.cancel();
                timer.purge();
                // Clears the reference only if it still points at this timer.
                licenseAvailCheckTimer.compareAndSet(timer, null);
              } else {
                log.trace("Timer LicenseAPI availability checking task has not detected connection");
              }
            }
          }, delayApiAvailabilityCheck, delayApiAvailabilityCheck);
        } else {
          log.trace("Purge created timer because some process already has created one, time delay " + delayApiAvailabilityCheck + "ms");
          timer.cancel();
          timer.purge();
        }
      }
      return trialRegistrationAPIAvailableVal;
    }
    
    log.trace("Don't create timer task because license found");
    // Once any license is present, the periodic check stops.
    stopConnectionCheckTimer();

    return trialRegistrationAPIAvailableVal;
  }
  
  public static synchronized void stopConnectionCheckTimer() {
    // getAndSet makes sure each timer is cancelled by one caller only.
    Timer timer = licenseAvailCheckTimer.getAndSet(null);
    if(timer != null) {
      timer.cancel();
      timer.purge();
    }
  }

  public static synchronized void dispose() {
    // The instance is cleared first so static entry points stop reaching this Watcher, and init
    // may run again.
    final Watcher theInstance = instance.getAndSet(null);
    stopConnectionCheckTimer();
    trialRegistrationAPIAvailable.set(false);
    
    if (theInstance != null) {
      theInstance.lastLicensingStatus = null;
      theInstance.licenseStatusChangeListeners.clear();
      // stops refresh thread
      Thread refresht = theInstance.refreshThread;
      if (refresht != null) {
        // The interrupt ends the refresh loop. join waits for the thread to exit unless the
        // disposing thread is itself interrupted.
        refresht.interrupt();
        try {
          refresht.join();
        }
        catch (InterruptedException ie) {}
      }
      theInstance.refreshThread = null;
    }
  }

  public static boolean isTrialRegistrationAPIAvailable() {
    boolean result = Watcher.checkTrialRegistrationAPIAvailable();
    log.trace("trialRegistrationAPIAvailable=" + result);
    return result;
  }

  /**
   * Returns true if the new status is a license server connection failure while the previous
   * license was a valid license server license.
   */
  public static boolean isChangeToLSConnectionFailure(LicensingStatus newStatus) {
    // This reads the cached license, so it compares against the previous license only while
    // newStatus has not yet been stored.
    if (LicenseUtils.isLicenseServerConnectionFailure(newStatus)) {
      log.trace("is LS connection issue");

      Licensing.SDKLicenseInfo license = Watcher.getLastLicensingInfo();
      if (license != null && license.getLicenseSource() == 3 && license.isValid()) {
        log.trace("previous was a valid LS license");
        return true;
      }
    }

    return false;
  }
  
  public static boolean isInitialized() {
    return instance.get() != null;
  }

}
