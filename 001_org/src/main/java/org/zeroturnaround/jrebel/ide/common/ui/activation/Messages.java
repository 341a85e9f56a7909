package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.util.Locale;

import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.ide.common.utils.HtmlUtils;
import org.zeroturnaround.jrebel.ide.common.utils.LicenseUtils;

/**
 * Texts of the activation panels.
 */
class Messages {

  static String wrapHtml(String text, boolean bold) {
    return HtmlUtils.html(bold ? HtmlUtils.fat(text) : text);
  }

  static String getLicenseExpiredMessage(LicensingStatus status) {
    String what = LicenseUtils.isTrial(status) ? "Your JRebel trial" : "Your JRebel license";
    if (status.license != null && status.license.getValidUntil() != null) {
      return String.format(Locale.ENGLISH, "%s expired on %2$tB %2$te, %2$tY. Enter a new license below.", what, status.license.getValidUntil());
    }
    return what + " has expired. Enter a new license below.";
  }
}
