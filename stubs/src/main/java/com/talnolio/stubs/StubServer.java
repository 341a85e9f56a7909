/*
 * STAND-IN (stubs/): the servers the project talks to (licence server, myJRebel subscription service,
 * trial registration, usage-analytics collector, plug-in update site, support upload). One small HTTP program on the loopback address.
 * It is not the real service: the licence server and myJRebel always refuse, the trial service refuses
 * every registration, the collector prints what it gets, the update site answers the version it was started
 * with, the support back-end stores the uploads.
 */
package com.talnolio.stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpServer;

public class StubServer {

  /** Starts the stand-ins on the loopback address; port 0 takes a free port. */
  public static HttpServer start(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    // each stand-in registers its paths here
    TrialStandIn.register(server);
    LicenseServerStandIn.register(server);
    MyJRebelStandIn.register(server);
    CollectorStandIn.register(server);
    UpdateStandIn.register(server);
    SupportStandIn.register(server);
    server.setExecutor(Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "stub-server");
      t.setDaemon(true);
      return t;
    }));
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException {
    HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
    System.out.println("Stand-in servers listening on http://localhost:" + server.getAddress().getPort() + "/");
    System.out.println("Support uploads are stored in " + SupportStandIn.DIR);
  }
}
