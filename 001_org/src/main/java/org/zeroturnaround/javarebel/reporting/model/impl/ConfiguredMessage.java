package org.zeroturnaround.javarebel.reporting.model.impl;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public class ConfiguredMessage extends StatisticsMessage {
  private final long firstTime;
  private final boolean directoryMonitored;

  public ConfiguredMessage(Licensing.SDKLicenseInfo info, long firstTime, boolean directoryMonitored, UserMetadata userMetadata, JRebelMetadata jRebelMetadata, MetricsStatistics statistics) {
    super("configured", MessageType.Configured, info, userMetadata, jRebelMetadata, statistics);
    this.firstTime = firstTime;
    this.directoryMonitored = directoryMonitored;
  }

  @Override
  protected ValueCollection loadValues() {
    return ValueCollection.merge(super.loadValues(), new ValueCollection()
        .add("configured.first-time", toUtcTimeString(firstTime))
        .add("configured.directory-monitored", directoryMonitored));
  }
}
