package org.zeroturnaround.javarebel.reporting;

import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

/** Called when sending a message failed. */
public interface MessagingErrorCallback {
  void callback(ReportMessage message, Exception exception);
}
