/*
 * Builds and opens the web pages the IDE integration links to: fixed documentation and quickstart
 * addresses, trial-extension and purchase pages that carry the user's license details as query
 * parameters, and pages chosen per IDE context. The main-site constants pass their host through a
 * staging translation once, when the class is initialised, so they stay fixed while the class is
 * loaded. browse first strips a trailing promotion parameter and records the click in the
 * licensing preferences, then opens the cleaned address. The link builders fall back to the bare
 * address whenever license details are missing or encoding fails.
 */
package org.zeroturnaround.jrebel.ide.common.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.zeroturnaround.javarebel.reporting.OptimizerUtil;
import org.zeroturnaround.jrebel.client.licensing.HeadlessTrialAPI;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensingCLI;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.MixPanelMetricsUtil;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.ui.activation.IDEContextType;

public class WebLink {
  
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(WebLink.class);
  
  public static final String JREBEL_EULA = "http://" + MixPanelMetricsUtil.translateToStagingHost("vendor.example") + "/software/eula/";
  public static final String JREBEL_RENEW_LICENSE = "http://" + MixPanelMetricsUtil.translateToStagingHost("vendor.example") + "/software/jrebel/buy/";

  /**
   * Documentation addresses use a fixed host and skip the staging translation that the main-site
   * constants go through.
   */
  public static final String LICENSE_SERVER_GETTING_STARTED = "http://manuals.vendor.example/license-server/getting-started.html";

  public static final String JREBEL_DEMO_VIDEO_ECLIPSE = "http://" + MixPanelMetricsUtil.translateToStagingHost("vendor.example") +  "/software/jrebel/quickstart/eclipse/#!/jrebel-demo-video";

  private static final String JREBEL_EXTEND_TRIAL = "http://" + MixPanelMetricsUtil.translateToStagingHost("vendor.example") + "/software/jrebel/trial-ended/";
  private static final String JREBEL_BUY_A_LICENSE = "https://" + MixPanelMetricsUtil.translateToStagingHost("vendor.example") + "/software/jrebel/buy/";

  private static final String WHATS_NEXT_ECLIPSE =   "http://" + MixPanelMetricsUtil.translateToStagingHost("vendor.example") + "/software/jrebel/quickstart/eclipse/#server-configuration";
  private static final String WHATS_NEXT_MYECLIPSE = "http://" + MixPanelMetricsUtil.translateToStagingHost("vendor.example") + "/software/jrebel/quickstart/myeclipse/#server-configuration";
  private static final String WHATS_NEXT_RAD =       "http://" + MixPanelMetricsUtil.translateToStagingHost("vendor.example") + "/software/jrebel/quickstart/rad/#server-configuration";
  private static final String WHATS_NEXT_INTELLIJ =  "http://" + MixPanelMetricsUtil.translateToStagingHost("vendor.example") + "/software/jrebel/quickstart/intellij/#server-configuration";
  private static final String WHATS_NEXT_NETBEANS =  "http://" + MixPanelMetricsUtil.translateToStagingHost("vendor.example") + "/software/jrebel/quickstart/netbeans/#server-configuration";
  private static final String WHATS_NEXT_JDEVELOPER="http://" + MixPanelMetricsUtil.translateToStagingHost("vendor.example") + "/software/jrebel/quickstart/jdeveloper/#server-configuration";
  private static final String WHATS_NEXT_STANDALONE= "http://" + MixPanelMetricsUtil.translateToStagingHost("vendor.example") + "/software/jrebel/quickstart/standalone/#server-configuration";

  private static final String LICENSE_SERVER_OFFLINE = "http://manuals.vendor.example/license-server/faq.html#how-can-i-use-jrebel-offline-with-license-server-licensing";

  private static final String LICENSE_SERVER_OFFLINE_STANDALONE = "http://manuals.vendor.example/license-server/jrebel-configuration.html#offline-tokens-with-standalone-configuration";
  private static final String LICENSE_SERVER_OFFLINE_ECLIPSE = "http://manuals.vendor.example/license-server/jrebel-configuration.html#offline-tokens-with-eclipse";
  private static final String LICENSE_SERVER_OFFLINE_INTELLIJ = "http://manuals.vendor.example/license-server/jrebel-configuration.html#offline-tokens-with-intellij-idea";
  private static final String LICENSE_SERVER_OFFLINE_NETBEANS = "http://manuals.vendor.example/license-server/jrebel-configuration.html#offline-tokens-with-netbeans";

  public static void browse(String url) {
    // Tracking runs before the address is opened, so the promotion key is recorded in preferences
    // but never sent to the browser.
    SystemUtils.silentBrowseLink(processTrackingUrl(url));
  }

  public static String processTrackingUrl(String url) {
    try {
      log.debug("processTrackingUrl " + url);
      // A promotion key is handled only when it follows '?' or, failing that, '&', and everything
      // after that separator is taken as the key. For example, "page?promotion.banner" stores
      // "promotion.banner.clicked" = "true" and returns "page".
      if (url.contains("?promotion.")) {
        String trimmedKey = url.substring(url.indexOf('?') + 1);
        JRebelLicensingCLI.getPreferences().put(trimmedKey + ".clicked", "true");

        return url.substring(0, url.indexOf('?'));
      } else if (url.contains("&promotion.")) {
        // lastIndexOf picks the final '&', so "page?a=1&promotion.x" stores the key "promotion.x"
        // and returns "page?a=1".
        String trimmedKey = url.substring(url.lastIndexOf('&') + 1);
        JRebelLicensingCLI.getPreferences().put(trimmedKey + ".clicked", "true");

        return url.substring(0, url.lastIndexOf('&'));
      }
    } catch (Exception ex) {
      log.error(ex);
    }
    return url;
  }

  public static String getJrebelExtendTrialLink(LicensingStatus status) {

    // Without a license object there are no user details to send, so the plain page address is
    // returned.
    if (status == null || status.license == null) {
      return JREBEL_EXTEND_TRIAL;
    }

    try {
      StringBuilder sb = new StringBuilder(JREBEL_EXTEND_TRIAL);
      appendUserInfo(status, sb);
      return sb.toString();
    } catch (Exception e) {
      return JREBEL_EXTEND_TRIAL;
    }
  }

  public static String getJrebelBuyALicenseLink(LicensingStatus status) {
    if (status == null || status.license == null) {
      return JREBEL_BUY_A_LICENSE;
    }

    try {
      StringBuilder sb = new StringBuilder(JREBEL_BUY_A_LICENSE);
      appendUserInfo(status, sb);
      return sb.toString();
    } catch (Exception e) {
      return JREBEL_BUY_A_LICENSE;
    }
  }

  /**
   * Appends exactly three parameters in a fixed order, starting with '?', so the base address must
   * not already carry a query string; both callers pass constants that have none.
   */
  private static void appendUserInfo(LicensingStatus status, StringBuilder sb) throws UnsupportedEncodingException {
    sb.append("?email=").append(encode(status.license.getEMail()))
      .append("&uid=").append(encode(status.license.getUid()))
      .append("&guid=").append(encode(status.license.getGuid()));
  }

  private static String encode(String param) throws UnsupportedEncodingException {
    return param != null ? URLEncoder.encode(param, "UTF-8") : "UNKNOWN";
  }

  public static String getOfflineRegistrationLink(IDEContextType ideContext) {
    // When an Eclipse optimizer version is detected, it overrides the IDE context and tags the
    // source as optimizer for every context.
    boolean optimizer = OptimizerUtil.getEclipseOptimizerVersion() != null;
    if (optimizer) {
      return HeadlessTrialAPI.JREBEL_OFFLINE_REGISTRATION + "?source=optimizer";
    } else {
      switch(ideContext) {
        case ECLIPSE:
          return HeadlessTrialAPI.JREBEL_OFFLINE_REGISTRATION + "?source=eclipse-config";
        case IDEA:
          return HeadlessTrialAPI.JREBEL_OFFLINE_REGISTRATION  + "?source=intellij-config";
        case NETBEANS:
          return HeadlessTrialAPI.JREBEL_OFFLINE_REGISTRATION  + "?source=netbeans-config";
        case STANDALONE:
          return HeadlessTrialAPI.JREBEL_OFFLINE_REGISTRATION  + "?source=ConfigurationWizard";
      }
    }
    // Reached only for contexts the switch does not list; the source is then the enum constant's
    // name, so JDEVELOPER gives "?source=JDEVELOPER".
    return HeadlessTrialAPI.JREBEL_OFFLINE_REGISTRATION  + "?source=" +  ideContext.name();
  }

  public static String getWhatNextLink(IDEContextType ideContext) {
    switch(ideContext) {
      case ECLIPSE:
        return WHATS_NEXT_ECLIPSE;
      case IDEA:
        return  WHATS_NEXT_INTELLIJ;
      case NETBEANS:
        return  WHATS_NEXT_NETBEANS;
      case STANDALONE:
        return  WHATS_NEXT_STANDALONE;
      case JDEVELOPER:
        return  WHATS_NEXT_JDEVELOPER;
      case MYECLIPSE:
        return  WHATS_NEXT_MYECLIPSE;
      case RAD:
        return  WHATS_NEXT_RAD;
      default:
        // Contexts without a quickstart page get null, which callers need to handle before
        // browsing.
        return null;
    }
  }

  public static String getOfflineLicenseServerLink(IDEContextType ideContext) {
    switch(ideContext) {
      case ECLIPSE:
        return LICENSE_SERVER_OFFLINE_ECLIPSE;
      case IDEA:
        return  LICENSE_SERVER_OFFLINE_INTELLIJ;
      case NETBEANS:
        return  LICENSE_SERVER_OFFLINE_NETBEANS;
      case STANDALONE:
        return  LICENSE_SERVER_OFFLINE_STANDALONE;
      case MYECLIPSE:
        // MYECLIPSE and RAD reuse the ECLIPSE offline-token page instead of having their own.
        return  LICENSE_SERVER_OFFLINE_ECLIPSE;
      case RAD:
        return  LICENSE_SERVER_OFFLINE_ECLIPSE;
      default:
        // Any other context, JDEVELOPER included, gets the general offline FAQ page instead of an
        // IDE-specific one.
        return  LICENSE_SERVER_OFFLINE;
    }
  }
}
