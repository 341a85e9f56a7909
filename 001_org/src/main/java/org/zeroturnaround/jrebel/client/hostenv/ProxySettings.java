package org.zeroturnaround.jrebel.client.hostenv;

/**
 * The proxy a connection goes through.
 */
public class ProxySettings {

  public final String host;
  public final int port;

  public ProxySettings(String host, int port) {
    this.host = host;
    this.port = port;
  }
}
