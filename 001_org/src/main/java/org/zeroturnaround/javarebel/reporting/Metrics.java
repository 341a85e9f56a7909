package org.zeroturnaround.javarebel.reporting;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

/**
 * Usage metrics of one JRebel installation, made by {@link MetricsBuilder}.
 */
public interface Metrics {

  void sendActivationMessage(Licensing.SDKLicenseInfo licenseInfo, MessagingErrorCallback registerErrorCallback, MessagingErrorCallback activateErrorCallback);

  void sendConnectivityMessage(boolean offline);

  ReportMessage createStatsMessage();
}
