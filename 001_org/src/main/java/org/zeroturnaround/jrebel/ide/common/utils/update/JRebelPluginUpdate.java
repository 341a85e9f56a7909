/*
 * Checks a remote update endpoint in the background and tells the IDE user when a newer JRebel
 * version is published. startNewVersionCheck hands a JRebelPluginUpdate to a daemon thread that
 * runs checkForNewVersion. That method reads a version string from an HTTP GET, or from a
 * system-property override, and checks its format. It then weighs it against the installed version
 * and two values kept in IdeInstance storage: the last seen site version and how often it was
 * announced. If a notice is allowed, those stored values are updated first and an HTML
 * notification is sent.
 */
package org.zeroturnaround.jrebel.ide.common.utils.update;

import com.talnolio.jrebel.ide.common.IdeInstance;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.util.EntityUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.Version;
import org.zeroturnaround.common.util.HttpClientBuilder;
import org.zeroturnaround.jrebel.client.hostenv.ProxySettings;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

/**
 * Class for checking new plugin updates, asynchronously.
 */
public class JRebelPluginUpdate {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(JRebelPluginUpdate.class);
  private static final String HEADER_PLATFORM_NAME = "x-rebel-platform-name";
  private static final String HEADER_PLATFORM_VERSION = "x-rebel-platform-version";
  private static final String HEADER_PRODUCT_NAME = "x-rebel-product-name";
  private static final String HEADER_PRODUCT_VERSION = "x-rebel-product-version";
  private static final String HEADER_PLUGIN_VERSION = "x-rebel-plugin-version";
  /**
   * The rebel.ide.update_url system property can replace this address; createHttpClient also looks
   * up proxy settings for this same URL.
   */
  private static final String NEW_VERSION_ENDPOINT = System.getProperty("rebel.ide.update_url", "http://update.vendor.example/jrebel/");
  /**
   * With a limit of 2, one site version is announced at most twice. The first run stores it with
   * count 1, the second shows it and raises the count to 2, and from then on canShowNotification
   * refuses it.
   */
  private static final int NOTIFICATION_LIMIT_FOR_SAME_VERSION = 2;
  /**
   * These storage keys hold strings: the version's toString form and the decimal notification
   * count.
   */
  static final String KEY_LAST_KNOWN_UPDATE_SITE_VERSION = "com.talnolio.jrebel.update.LastKnownVersionOnUpdateSite";
  static final String KEY_UPDATE_NOTIFICATION_COUNT = "com.talnolio.jrebel.update.UpdateNotificationCount";
  /**
   * The test overrides are read once, when the class loads, so setting the properties later has no
   * effect.
   */
  private static final String TEST_CUSTOM_UPDATE_VERSION = System.getProperty("rebel.ide.test.update_site_version");
  private static final String TEST_IS_SNAPSHOT = System.getProperty("rebel.ide.test.is_snapshot_plugin");
  private static final Boolean TEST_SHOW_ALWAYS = Boolean.getBoolean("rebel.ide.test.always_show_update");

  private final IdeInstallationDTO ideInstallationDTO;

  JRebelPluginUpdate(@NotNull final IdeInstallationDTO ideInstallationDTO) {
    this.ideInstallationDTO = ideInstallationDTO;
  }

  /**
   * Starts new thread which checks new version from update site.
   */
  public static void startNewVersionCheck(@NotNull final IdeInstallationDTO ideInstallationDTO) {
    log.trace("Got params product: {}", ideInstallationDTO);

    final JRebelPluginUpdate newVersionChecker = new JRebelPluginUpdate(ideInstallationDTO);

    // The check does network I/O on its own thread, which is marked daemon so it does not keep the
    // JVM alive.
    final Thread t = new Thread(new Runnable() {
      @Override
      public void run() {
        newVersionChecker.checkForNewVersion();
      }
    }, "rebel-ide-update-check");
    t.setDaemon(true);
    t.start();
  }

  void checkForNewVersion() {
    // The installed version must pass the format check, with the extra flag set, before any
    // request is made.
    if (!Version.isValidVersionFormat(this.ideInstallationDTO.jrebelVersion.toString(), true)) {
      log.warn("Not showing notification because current jrebel version is unexpected: {}", this.ideInstallationDTO.jrebelVersion.toString());
      return;
    }

    // This is null when the request fails or returns a status other than 200.
    final String updateSiteVersionAsString = getUpdateSiteVersion();

    log.trace("Got version {} from update site", updateSiteVersionAsString);

    if (updateSiteVersionAsString == null) {
      // nothing to do for us, return fast
      return;
    }

    if (!Version.isValidVersionFormat(updateSiteVersionAsString)) {
      log.debug("Got invalid version from update site: {}", updateSiteVersionAsString);
      return;
    }

    // Version is only built after the format check above has passed.
    final Version updateSiteVersion = new Version(updateSiteVersionAsString);

    // The stored values are read before save overwrites them, so canShowNotification and save both
    // see the previous run's state.
    final Version lastCheckedVersion = getLastCheckedVersion();
    final int notificationCountForLastVersion = getUpdateNotificationCount();

    log.trace("lastCheckedVersion: {} notificationCount: {}", lastCheckedVersion, notificationCountForLastVersion);

    if (!canShowNotification(updateSiteVersion, lastCheckedVersion, notificationCountForLastVersion)) {
      log.trace("Not showing notification");

      return;
    }

    // Storage is updated before the notification is built and sent.
    save(updateSiteVersion, lastCheckedVersion, notificationCountForLastVersion);
    final HtmlMessageProducer notification = createNotificationMessage(updateSiteVersion);

    sendNotification(notification);
  }

  @Nullable
  Version getLastCheckedVersion() {
    final String lastCheckedVersionString = IdeInstance.getInstance().storage().getString(KEY_LAST_KNOWN_UPDATE_SITE_VERSION);
    Version lastCheckedVersion = null;
    if (lastCheckedVersionString != null) {
      // The stored string is parsed without a format check; it was written by
      // setLastKnownUpdateSiteVersion.
      lastCheckedVersion = new Version(lastCheckedVersionString);
    }

    return lastCheckedVersion;
  }

  int getUpdateNotificationCount() {
    String notificationCountForLastVersionString = IdeInstance.getInstance().storage().getString(KEY_UPDATE_NOTIFICATION_COUNT);
    // A missing or empty value counts as zero. A non-numeric value makes Integer.parseInt throw,
    // and that is not caught here.
    if (notificationCountForLastVersionString == null || notificationCountForLastVersionString.isEmpty()) {
      notificationCountForLastVersionString = "0";
    }
    return Integer.parseInt(notificationCountForLastVersionString);
  }

  private void save(final Version updateSiteVersion, final @Nullable Version lastCheckedVersion, final int notificationCountForLastVersion) {
    // If the stored version is not older than the site version, the count goes up by one; this
    // also covers a site version older than the stored one. Otherwise the site version is stored
    // and the count restarts at 1. Example: stored 7.0.1 with count 1 and site 7.0.1 gives count
    // 2; site 7.0.2 gives stored 7.0.2 with count 1.
    if (lastCheckedVersion != null && !lastCheckedVersion.isBefore(updateSiteVersion)) {
      log.trace("Got same old version from update site");
      setUpdateNotificationCount(notificationCountForLastVersion + 1);

    } else {
      log.trace("Found new version");
      setLastKnownUpdateSiteVersion(updateSiteVersion);
      setUpdateNotificationCount(1);
    }
  }

  void setLastKnownUpdateSiteVersion(@Nullable final Version version) {
    // A null version leaves the stored value unchanged.
    if (version != null) {
      IdeInstance.getInstance().storage().setString(KEY_LAST_KNOWN_UPDATE_SITE_VERSION, version.toString());
    }
  }

  void setUpdateNotificationCount(final int notificationCount) {
    IdeInstance.getInstance().storage().setString(KEY_UPDATE_NOTIFICATION_COUNT, String.valueOf(notificationCount));
  }

  HtmlMessageProducer createNotificationMessage(final Version updateSiteVersion) {
    // Snapshot installs get the nightly link target and all others the release one. The second
    // link uses the platform's whatsNewUrl.
    final String updateLink = this.ideInstallationDTO.isSnapshot() ? "openUpdatePageNightly" : "openUpdatePageRelease";

    // The site version string is placed into the HTML body as it was returned.
    final String body = String.format("JRebel %s is now available<br><br><a href=\"%s\">Update now</a> or <a href=\"%s\">see what's new</a>.",
        updateSiteVersion.toString(), updateLink, this.ideInstallationDTO.platform.whatsNewUrl);
    return new HtmlMessageProducer("New JRebel available", body);
  }

  private static void sendNotification(final HtmlMessageProducer notification) {
    UserNotifications
        .getInstance()
        .startNotification(Repeat.ONCE, Area.IDE, Level.INFO)
        .setMessage(notification).send();
  }

  boolean canShowNotification(final @NotNull Version updateSiteVersion,
      final @Nullable Version lastCheckedVersion, final int notificationCountForLastVersion) {
    // The test flag skips every check below, including whether the installed version is already
    // current.
    if (TEST_SHOW_ALWAYS) {
      return true;
    }

    // A notice is only possible when the installed version is older than the site version.
    // Example: installed 7.0.0 and site 7.0.1 with stored 7.0.1 at count 2 matches no branch and
    // returns false. A stored version newer than the site version also falls through.
    if (this.ideInstallationDTO.jrebelVersion.isBefore(updateSiteVersion)) {
      if (lastCheckedVersion == null) {
        log.trace("Showing notification because first time checking and got new version");
        return true;

      } else if (lastCheckedVersion.equals(updateSiteVersion) && notificationCountForLastVersion < NOTIFICATION_LIMIT_FOR_SAME_VERSION) {
        log.trace("Showing notification because haven't hit limit of notifications for same version yet");
        return true;

      } else if (lastCheckedVersion.isBefore(updateSiteVersion)) {
        log.trace("Showing notification because it's entirely new version");
        return true;
      }
    } else {
      log.trace("Not showing notification because we have newer version");
    }
    return false;
  }

  @Nullable
  String getUpdateSiteVersion() {
    // The test override returns before any client is created or request is made.
    if (TEST_CUSTOM_UPDATE_VERSION != null) {
      return TEST_CUSTOM_UPDATE_VERSION;
    }

    final HttpClient client = createHttpClient();
    final HttpGet request = createRequest();

    try {
      HttpResponse response = null;

      response = client.execute(request);

      final int statusCode = response.getStatusLine().getStatusCode();

      log.trace("Got status code {}", statusCode);

      // The body is only read for status 200, and the raw text goes back to checkForNewVersion for
      // validation.
      if (statusCode != 200) {
        return null;
      }

      final HttpEntity entity = response.getEntity();

      // The whole response body is returned, not trimmed.
      return EntityUtils.toString(entity);
    } catch (final Throwable e) {
      log.warn("Couldn't query update site for new version", e);
    } finally {
      // The client is closed on every path, including the early return for a non-200 status.
      HttpClientUtils.closeQuietly(client);
    }

    return null;
  }

  HttpGet createRequest() {
    final HttpGet request = new HttpGet(NEW_VERSION_ENDPOINT);
    // These headers tell the endpoint about the IDE platform, the product, and the installed
    // JRebel version.
    request.addHeader(HEADER_PLATFORM_NAME, this.ideInstallationDTO.platform.name);
    request.addHeader(HEADER_PLATFORM_VERSION, this.ideInstallationDTO.platformVersion);
    request.addHeader(HEADER_PRODUCT_NAME, this.ideInstallationDTO.productName);
    request.addHeader(HEADER_PRODUCT_VERSION, this.ideInstallationDTO.productVersion);
    request.addHeader(HEADER_PLUGIN_VERSION, this.ideInstallationDTO.jrebelVersion.toString());

    return request;
  }

  private HttpClient createHttpClient() {
    ProxySettings proxySettings = null;
    try {
      // If the endpoint URL is malformed, proxySettings stays null and is passed to the builder as
      // null.
      proxySettings = JRebelClientAdapter.getInstance().getClientSettings().getProxySettings(new URL(NEW_VERSION_ENDPOINT));
    } catch (final MalformedURLException e) {
      // noop
    }
    return new HttpClientBuilder().withProxySettings(proxySettings).build();
  }

  public enum Platform {

    /**
     * The name is sent in the platform header, and whatsNewUrl becomes the "see what's new" link
     * in the notification.
     */
    ECLIPSE("eclipse", "https://vendor.example/software/jrebel/whats-new/eclipse"),
    IDEA("idea", "https://vendor.example/software/jrebel/whats-new/intellij"),
    NETBEANS("netbeans", "https://vendor.example/software/jrebel/whats-new/netbeans");

    final String name;
    final String whatsNewUrl;

    private Platform(final String name, final String whatsNewUrl) {
      this.name = name;
      this.whatsNewUrl = whatsNewUrl;
    }
  }

  public static class IdeInstallationDTO {

    /**
     * These fields are private but are read directly by the enclosing class, which Java allows for
     * nested classes.
     */
    private final Platform platform;
    private final String platformVersion;
    private final String productName;
    private final String productVersion;
    private final Version jrebelVersion;

    public IdeInstallationDTO(@NotNull final Platform platform, @NotNull final String platformVersion, @NotNull final String productName,
        @NotNull final String productVersion, @NotNull final Version jrebelVersion) {
      this.platform = platform;
      this.platformVersion = platformVersion;
      this.productName = productName;
      this.productVersion = productVersion;
      this.jrebelVersion = jrebelVersion;
    }

    private boolean isSnapshot() {
      // When the test property is set it decides the result: Boolean.parseBoolean gives true only
      // for "true", ignoring case.
      if (TEST_IS_SNAPSHOT != null) {
        return Boolean.parseBoolean(TEST_IS_SNAPSHOT);
      }

      return this.jrebelVersion.isSnapshot();
    }

    @Override
    public String toString() {
      // This string is what the trace log in startNewVersionCheck prints.
      return "IdeInstallationDTO [platform=" + this.platform + ", platformVersion=" + this.platformVersion + ", productName=" + this.productName
          + ", productVersion=" + this.productVersion + ", jrebelVersion=" + this.jrebelVersion + "]";
    }

  }
}
