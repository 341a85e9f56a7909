/*
 * Builds remote-server notifications and sends them through UserNotifications, wrapping the text
 * in HtmlMessageProducer. The two upgrade notices go through a gate first. The gate reads a
 * "clicked" flag from the licensing preferences, requires remoting projects and a usable licensing
 * status, and then writes the flag back, so it has a side effect and must run right before the
 * send. Once sent, each notice carries a condition that keeps it valid only while that same flag
 * is not "true". The other methods send one-off short notifications for the remoting area at info,
 * warning or error level.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensingCLI;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

public class RemotingNotifier {

  /**
   * Each constant derives a URL parameter and a preference key from the lowercase name passed to
   * its constructor.
   */
  public static enum Product {
    ECLIPSE("eclipse"),
    INTELLIJ("intellij");

    private final String welcomeRemote2UrlParam;
    /**
     * Package-visible preference key that records whether the welcome notice is suppressed; the
     * gate reads and writes it, and WelcomeToRemote2NotificationCondition checks it.
     */
    final String clickedWelcomeRemote2;

    /**
     * For the name "eclipse" this gives the URL parameter "promotion.eclipse-welcome-remote2" and
     * the preference key "promotion.eclipse-welcome-remote2.clicked".
     */
    Product(String name) {
      this.welcomeRemote2UrlParam = String.format("promotion.%s-welcome-remote2", name);
      this.clickedWelcomeRemote2 = welcomeRemote2UrlParam + ".clicked";
    }
  }

  /**
   * Plays the same suppression role for the security notice as Product.clickedWelcomeRemote2 does
   * for the welcome notice.
   */
  protected static final String CLICKED_REMOTE_SECURITY = "promotion.remote-security.clicked";

  public static void showWelcomeToRemote2Notification(boolean hasRemotingProjects, Product product) {
    // Evaluating the gate also writes the suppression preference, so it runs only once per call.
    if (shouldShowWelcomeToRemote2Notification(hasRemotingProjects, Watcher.getLastLicensingStatus(), product)) {
      String title;
      String message;
      // In both branches the product's welcomeRemote2UrlParam becomes the query string of the
      // guide link, e.g. "?promotion.intellij-welcome-remote2" for the second constant.
      if (Product.ECLIPSE.equals(product)) {
        title = "Remote server support upgraded";
        message = "JRebel remote server feature has been revised and updated. " +
            "Please refer to the <a href=\"http://www.vendor.example/software/jrebel/learn/remote-migration/?" + product.welcomeRemote2UrlParam + "\">migration guide</a> for details and configuration instructions.";
      } else if (Product.INTELLIJ.equals(product)) {
        title = "JRebel remote servers updated";
        message = "JRebel remote server feature has been revised and updated. We have automatically migrated your remote server settings." +
            "<br><br><a href=\"http://vendor.example/software/jrebel/learn/remote-migration-intellij/?"+product.welcomeRemote2UrlParam+"\">More information (do not show this again).</a>";
      } else {
        throw new IllegalArgumentException("invalid product");
      }

      // The condition passed to setUnavoidable reads the same key that the gate just wrote as
      // "false", so the notice stays valid until that key becomes "true".
      UserNotifications.getInstance()
          .startNotification(Repeat.RECURRING, Area.LICENSING, Level.INFO)
          .setMessage(new HtmlMessageProducer(
            title,
            message
          )).immediate().setUnavoidable(new WelcomeToRemote2NotificationCondition(product.clickedWelcomeRemote2)).send();
    }
  }

  /**
   * Decide if we should show the notification to users who upgraded to JRebel.
   */
  protected static boolean shouldShowWelcomeToRemote2Notification(boolean hasRemotingProjects, LicensingStatus licensingStatus, Product product) {
    // Boolean.valueOf turns any value other than "true" (ignoring case) into false, so an unset
    // preference counts as not clicked.
    final boolean clickedWelcomeNotification = Boolean.valueOf(JRebelLicensingCLI.getPreferences().get(product.clickedWelcomeRemote2, "false"));
    // Example: not clicked, remoting projects present, and a status with a valid license type give
    // true. A null status, or no remoting projects, gives false whatever the license.
    final boolean result = !clickedWelcomeNotification && hasRemotingProjects && licensingStatus != null && (
            licensingStatus.hasValidLicenseType() || licensingStatus.isLicenseServerConnectionFailure()
                );
    // Store whether the notification is suppressed from now on
    JRebelLicensingCLI.getPreferences().put(product.clickedWelcomeRemote2, String.valueOf(!result));
    // Storing !result writes "false" after a true result and "true" after a false one. While the
    // key stays "true", each later call reads it as clicked and returns false.
    return result;
  }

  private static class WelcomeToRemote2NotificationCondition implements UserNotificationCondition {
    private final String preferenceName;

    public WelcomeToRemote2NotificationCondition(String preferenceName) {
      this.preferenceName = preferenceName;
    }

    @Override
    public boolean isNotificationValid(UserNotifications source, Notification notification) {
      // The key is read with no default, so when it is absent equals returns false and the notice
      // remains valid.
      return !"true".equals(JRebelLicensingCLI.getPreferences().get(preferenceName));
    }
  }

  /**
   * Follows the same gate-then-send flow as the welcome notice, but with the fixed key
   * CLICKED_REMOTE_SECURITY.
   */
  public static void showRemoteSecurityUpgradedNotification(boolean hasRemotingProjects) {
    if (shouldShowRemoteSecurityNotification(hasRemotingProjects, Watcher.getLastLicensingStatus())) {
      String message = "The remote server protocol security has been updated. You will need to review your security settings. " +
          "Refer to <a href=\"http://vendor.example/software/jrebel/learn/remote-security-migration/?promotion.remote-security\">this guide</a> for detailed configuration instructions.";
      UserNotifications.getInstance()
          .startNotification(Repeat.RECURRING, Area.LICENSING, Level.INFO)
          .setMessage(new HtmlMessageProducer(
            "JRebel remote protocol's security upgraded",
            message
          )).immediate().setUnavoidable(new RemoteSecurityNotificationCondition()).send();
    }
  }

  /**
   * Projects are joined by commas with no spaces, e.g. ["a","b"] yields "module(s) a,b.".
   */
  public static void showRemoteServerDuplicateDeploymentDetected(String server, List<String> projects) {
    String title = "Duplicate deployments on server!";
    String message = "Multiple deployments on remote server " + server + " have identical remote module IDs in rebel-remote.xml. "
        + "Server rejected updates for module(s) " + StringUtils.join(projects, ',') + ".";
    createSingleErrorNotification(title, message);
  }

  /**
   * Also writes !result back to the preference on every call, exactly as the welcome gate does.
   */
  protected static boolean shouldShowRemoteSecurityNotification(boolean hasRemotingProjects, LicensingStatus licensingStatus) {
    final boolean clickedSecurityNotification = Boolean.valueOf(JRebelLicensingCLI.getPreferences().get(CLICKED_REMOTE_SECURITY, "false"));
    final boolean result = !clickedSecurityNotification && hasRemotingProjects && licensingStatus != null && (
        licensingStatus.hasValidLicenseType() || licensingStatus.isLicenseServerConnectionFailure()
    );
    // Store whether the notification is suppressed from now on
    JRebelLicensingCLI.getPreferences().put(CLICKED_REMOTE_SECURITY, String.valueOf(!result));
    return result;
  }


  private static class RemoteSecurityNotificationCondition implements UserNotificationCondition {
    @Override
    public boolean isNotificationValid(UserNotifications source, Notification notification) {
      return !"true".equals(JRebelLicensingCLI.getPreferences().get(CLICKED_REMOTE_SECURITY));
    }
  }


  /**
   * Title and message are inserted into the HTML page unescaped, which lets callers pass links;
   * the three createSingle methods differ only in Level.
   */
  public static void createSingleSuccessNotification(String title, String message) {
    HtmlMessageProducer notificationMessage = new HtmlMessageProducer("<html><head><title>" + title + "</title></head><body>" + message + "</body></html>");
    UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.REMOTING, Level.INFO).setMessage(notificationMessage).asShortNotification().send();
  }

  public static void createSingleWarningNotification(String title, String message) {
    HtmlMessageProducer notificationMessage = new HtmlMessageProducer("<html><head><title>" + title + "</title></head><body>" + message + "</body></html>");
    UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.REMOTING, Level.WARNING).setMessage(notificationMessage).asShortNotification().send();
  }

  public static void createSingleErrorNotification(String title, String message) {
    HtmlMessageProducer notificationMessage = new HtmlMessageProducer("<html><head><title>" + title + "</title></head><body>" + message + "</body></html>");
    UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.REMOTING, Level.ERROR).setMessage(notificationMessage).asShortNotification().send();
  }

  public static void showNoRemoteServersConfiguredNotification() {
    createSingleWarningNotification("No remote servers configured", "<a href=\"openRemotingServers\">Add remote server now.</a>");
  }

  public static void showNoRemoteServersActivatedNotification() {
    createSingleWarningNotification("No active remote servers", "<a href=\"openRemotingServersList\">Activate a remote server now.</a>");
  }

  public static void showRemoteServerSupportEnabledNotification(String projectName) {
    createSingleSuccessNotification("Remote server support enabled for " + projectName, "Start the remote server with -Drebel.remoting_plugin=true and deploy the project.");
  }

  public static void showRemoteServerOutOfDateError(String remoteServerURL) {
    createSingleErrorNotification("JRebel agent on remote server out of date!", "The JRebel agent on " + remoteServerURL + " is not compatible with your IDE plugin. Upgrade to the latest JRebel version on the remote server.");
  }

  public static void showNoLicenseError() {
    createSingleErrorNotification("No license found", "Activate JRebel to synchronize.");
  }
}
