package org.zeroturnaround.javarebel.reporting.model.impl;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public class ActivateMessage extends StatisticsMessage {
  private final Preferences preferences;

  public ActivateMessage(Licensing.SDKLicenseInfo info, UserMetadata userMetadata, JRebelMetadata jRebelMetadata, Preferences preferences, MetricsStatistics statistics) {
    super("activate", MessageType.Activate, info, userMetadata, jRebelMetadata, statistics);
    this.preferences = preferences;
  }

  @Override
  protected ValueCollection loadValues() {
    ValueCollection values = new ValueCollection();
    values.add("activation.time", toUtcTimeString(System.currentTimeMillis()));
    String registeredVia = preferences.get("registered-via");
    if (registeredVia != null) {
      values.add("registered-via", registeredVia);
    }
    return ValueCollection.merge(super.loadValues(), values);
  }
}
