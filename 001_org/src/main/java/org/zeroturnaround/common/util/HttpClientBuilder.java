package org.zeroturnaround.common.util;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClients;
import org.zeroturnaround.jrebel.client.hostenv.ProxySettings;

/**
 * Builds an HTTP client with the given proxy (none for null) and timeout.
 */
public class HttpClientBuilder {

  private ProxySettings proxySettings;
  private int timeout = -1;

  public HttpClientBuilder withProxySettings(ProxySettings proxySettings) {
    this.proxySettings = proxySettings;
    return this;
  }

  public HttpClientBuilder withTimeout(int timeoutMs) {
    this.timeout = timeoutMs;
    return this;
  }

  public HttpClient build() {
    RequestConfig.Builder config = RequestConfig.custom()
        .setConnectTimeout(timeout).setConnectionRequestTimeout(timeout).setSocketTimeout(timeout);
    if (proxySettings != null) {
      config.setProxy(new HttpHost(proxySettings.host, proxySettings.port));
    }
    return HttpClients.custom().useSystemProperties().setDefaultRequestConfig(config.build()).build();
  }
}
