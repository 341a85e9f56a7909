package org.zeroturnaround.javarebel.reporting;

import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

/** Decides which messages are not sent. */
public interface MetricsFilter {

  /** Discards the messages of a licence that JRebel Remoting handed over: the IDE that owns it reports them. */
  MetricsFilter FILTER_REMOTE = new MetricsFilter() {
    @Override
    public boolean shouldDiscardMessage(ReportMessage message) {
      return message.getLicenseInfo() != null && message.getLicenseInfo().isLicenseSourceRemoting();
    }
  };

  boolean shouldDiscardMessage(ReportMessage message);
}
