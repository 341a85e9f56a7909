package org.zeroturnaround.jrebel.client.metrics;

import com.talnolio.javarebel.conf.RebelConf;

public final class MixPanelMetricsUtil {

  /** With the test storage ({@link RebelConf#useTestStorage()}) the host's staging twin: "api.x" gives "api-staging.x". */
  public static String translateToStagingHost(String host) {
    if (!RebelConf.useTestStorage()) {
      return host;
    }
    int dot = host.indexOf('.');
    return dot < 0 ? host + "-staging" : host.substring(0, dot) + "-staging" + host.substring(dot);
  }
}
