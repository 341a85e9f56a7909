/*
 * STAND-IN (stubs/) for the plug-in update site that JRebelPluginUpdate asks for the latest plug-in version
 * (system property rebel.ide.update_url, e.g. http://localhost:<port>/update/jrebel/). It answers every GET with
 * the bare version it was started with: the system property stubs.update.version, else 2024.1.0.
 */
package com.talnolio.stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class UpdateStandIn {

  /** The version the site answers; a test may set it. */
  public static volatile String version = System.getProperty("stubs.update.version", "2024.1.0");

  public static void register(HttpServer server) {
    server.createContext("/update/jrebel/", UpdateStandIn::handle);
  }

  private static void handle(HttpExchange exchange) throws IOException {
    System.out.println("update stand-in: " + exchange.getRequestHeaders().getFirst("x-rebel-platform-name") + " plug-in "
        + exchange.getRequestHeaders().getFirst("x-rebel-plugin-version") + " -> " + version);
    byte[] bytes = version.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "text/plain");
    exchange.sendResponseHeaders(200, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }
}
