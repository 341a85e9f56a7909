package org.zeroturnaround.jrebel.ide.common.notifications;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.zeroturnaround.javarebel.SDKLicenseInfoImpl;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.TestClientAdapter;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.ide.common.utils.WebLink;

/** Remote-server notices with their promotion links, and the rules of the support onboarding notice. */
public class IdeNoticesTest {

  private static File home;

  @BeforeClass
  public static void home() throws Exception {
    home = Files.createTempDirectory("jrebel-home").toFile();
    System.setProperty("rebel.base", home.getPath());
    TestClientAdapter.install();
  }

  @AfterClass
  public static void stop() {
    Watcher.dispose();
  }

  @Test
  public void remotingNoticesAndPromotionClicks() throws Exception {
    File jar = new File(home, "jrebel.jar");
    new JarOutputStream(Files.newOutputStream(jar.toPath()), new Manifest()).close();
    final JRebelLicensing licensing = new JRebel(jar).getLicensing();
    RecordingRenderer renderer = new RecordingRenderer();
    UserNotifications.getInstance().addUserNotificationRenderer(renderer);

    RemotingNotifier.showNoRemoteServersConfiguredNotification();
    assertEquals("WARNING No remote servers configured: <a href=\"openRemotingServers\">Add remote server now.</a>", renderer.next(2));

    // the upgrade notice is for users of a licence server (here: one that cannot be reached)
    Watcher.init(() -> licensing);
    JRebelConfiguration.getDefault().preferredLicense().setValue(1);
    Watcher.gotSomeLicensingStatus(new LicensingStatus(new SDKLicenseInfoImpl.Builder().licenseSource(0).build(), "License server connection failed."));
    RemotingNotifier.showRemoteSecurityUpgradedNotification(true);
    String shown = renderer.next(2);
    assertTrue(shown, shown.startsWith("INFO JRebel remote protocol's security upgraded: "));
    String link = shown.replaceAll(".*href=\"([^\"]*)\".*", "$1");
    assertTrue(link, link.endsWith("?promotion.remote-security"));

    // opening its link marks the promotion clicked: the notice is withdrawn and not shown again
    WebLink.browse(link);
    assertEquals("true", PreferencesWrapper.getInstance().getPrefs().get("promotion.remote-security.clicked"));
    assertEquals("hide JRebel remote protocol's security upgraded", renderer.next(3));
    RemotingNotifier.showRemoteSecurityUpgradedNotification(true);
    assertNull(renderer.events.poll(1500, TimeUnit.MILLISECONDS));
  }

  @Test
  public void onboardingAtMostTwiceFourteenDaysApart() {
    PreferencesWrapper prefs = PreferencesWrapper.getInstance();
    long day = TimeUnit.DAYS.toMillis(1);
    prefs.getIntegerPref(SupportDialogOnboardingNotifier.PREF_IDE_SUPPORT_ONBOARDING_NOTIFICATION_NR_TIMES_SHOWN, 0).setValue(1);
    prefs.getLongPref(SupportDialogOnboardingNotifier.PREF_IDE_SUPPORT_ONBOARDING_NOTIFICATION_LAST_TIME_SHOWN, 0L).setValue(System.currentTimeMillis() - 13 * day);
    assertTrue(new SupportDialogOnboardingNotifier().shouldSuppressNotification());
    prefs.getLongPref(SupportDialogOnboardingNotifier.PREF_IDE_SUPPORT_ONBOARDING_NOTIFICATION_LAST_TIME_SHOWN, 0L).setValue(System.currentTimeMillis() - 15 * day);
    assertFalse(new SupportDialogOnboardingNotifier().shouldSuppressNotification());
    prefs.getIntegerPref(SupportDialogOnboardingNotifier.PREF_IDE_SUPPORT_ONBOARDING_NOTIFICATION_NR_TIMES_SHOWN, 0).setValue(2);
    assertTrue(new SupportDialogOnboardingNotifier().shouldSuppressNotification());
    prefs.getIntegerPref(SupportDialogOnboardingNotifier.PREF_IDE_SUPPORT_ONBOARDING_NOTIFICATION_NR_TIMES_SHOWN, 0).setValue(1);
    SupportDialogOnboardingNotifier.recordSupportDialogOpened();
    assertTrue(new SupportDialogOnboardingNotifier().shouldSuppressNotification());
  }
}
