package org.zeroturnaround.javarebel.reporting.model.impl;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public class ConnectivityMessage extends StatisticsMessage {
  private final boolean offline;

  public ConnectivityMessage(Licensing.SDKLicenseInfo info, boolean offline, UserMetadata userMetadata, JRebelMetadata jRebelMetadata, MetricsStatistics statistics) {
    super("connectivity", MessageType.Connectivity, info, userMetadata, jRebelMetadata, statistics);
    this.offline = offline;
  }

  @Override
  protected ValueCollection loadValues() {
    return ValueCollection.merge(super.loadValues(), new ValueCollection().add("connectivity", offline ? "offline" : "online"));
  }
}
