package org.zeroturnaround.jrebel.ide.common;

import com.talnolio.jrebel.ide.common.IdeInstance;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.common.util.HibernateDetector;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesHelper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.ide.common.notifications.LicenseNotifier;
import org.zeroturnaround.jrebel.ide.common.notifications.SupportDialogOnboardingNotifier;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotificationRenderer;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.utils.RebelBaseUtils;

public abstract class CommonStartup {

  //static so that the critical startup runs only once, even when both criticalStart() and start() are called
  private static AtomicBoolean criticalStarted = new AtomicBoolean(false);

  //static so that the full startup runs only once
  private static AtomicBoolean started = new AtomicBoolean(false);

  /**
   * Initializes the client adapter and the IDE instance; runs only once.
   */
  public void criticalStart() {
    if (criticalStarted.getAndSet(true)) {
      return;
    }

    initJRebelClientAdapter();

    IdeInstance idePlugin = createAndGetIdeInstance();
    IdeInstance.setInstance(idePlugin);
  }

  /**
   * Runs the critical startup if needed and then the rest of the startup; runs only once.
   */
  public void start() {
    if (started.getAndSet(true)) {
      return;
    }

    criticalStart();

    Log log = JRebelClientAdapter.getInstance().getLogger(CommonStartup.class);

    try {
      HibernateDetector.getInstance().start();
      RebelBaseUtils.detectLogFiles();

      JRebelClientSettings.setFirstInstallTimestamp();
      UserNotifications.getInstance().addUserNotificationRenderer(getUserNotificationRenderer());

      initJvmCache();
      RebelBaseUtils.checkRebelFolderSource();
      SupportDialogOnboardingNotifier.show();

      log.info("started successfully");
    } catch (Exception e) {
      log.warn("unexpected exception", e);
    }
  }

  @NotNull
  protected abstract IdeInstance createAndGetIdeInstance();

  protected abstract void initJvmCache();

  @NotNull
  protected abstract UserNotificationRenderer getUserNotificationRenderer();

  protected abstract void initJRebelClientAdapter();

  /**
   * Returns runtime listeners for changes in license status.
   * <p>
   * The returned listener removes itself from {@link Watcher} once it has processed a status that is no longer loading.
   * If the startup settings have already been visited while activated, an empty list is returned.
   */
  @NotNull
  public static List<Watcher.Listener> getLicenseChangeListeners() {
    if (PreferencesHelper.hasVisitedIdeStartupSettingsWhileActivated()) {
      return Collections.emptyList(); // don't care if it's still valid
    }

    Watcher.Listener listener = new Watcher.Listener() {
      @Override
      public void licenseStatusChanged(LicensingStatus newStatus) {
        if (newStatus.isLoading()) {
          return; // might become valid later
        }

        if (newStatus.isValid()) {
          LicenseNotifier.sendVerifyStartupSettingsNotification();
        }

        Watcher.removeLicenseChangeListener(this);
      }
    };

    return Collections.singletonList(listener);
  }

}
