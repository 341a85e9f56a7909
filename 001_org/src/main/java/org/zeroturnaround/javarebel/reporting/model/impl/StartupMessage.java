package org.zeroturnaround.javarebel.reporting.model.impl;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public class StartupMessage extends StatisticsMessage {
  private final long firstTime;
  private final long count;

  public StartupMessage(Licensing.SDKLicenseInfo info, long firstTime, long count, UserMetadata userMetadata, JRebelMetadata jRebelMetadata, MetricsStatistics statistics) {
    super("startup", MessageType.Startup, info, userMetadata, jRebelMetadata, statistics);
    this.firstTime = firstTime;
    this.count = count;
  }

  @Override
  protected ValueCollection loadValues() {
    return ValueCollection.merge(super.loadValues(), new ValueCollection()
        .add("startup.first-time", toUtcTimeString(firstTime))
        .add("startup.count-total", String.valueOf(count)));
  }
}
