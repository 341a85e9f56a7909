package org.zeroturnaround.jrebel.client.metrics;

import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatisticsImpl;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;

/**
 * The redeploy and daily statistics that the agent keeps in the JRebel home, read as they are now.
 * The IDE only reads them: the agent writes.
 */
public final class MetricsStatisticsProvider {

  public static MetricsStatistics getInstance() {
    return new MetricsStatisticsImpl(JRebelCommon.getUserHomeDir(), false);
  }
}
