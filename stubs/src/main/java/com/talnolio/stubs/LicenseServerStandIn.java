/*
 * STAND-IN (stubs/) for the License Server that the licensing client (com.talnolio.javarebel.LicenseServerClient)
 * talks to. The user gives its URL as the licence-server URL: http://localhost:<port>/licenseserver.
 * It always refuses: every operation POSTed under /licenseserver/ gets {"statusCode":"INVALID_CREDENTIALS"},
 * a seat reservation {"statusCode":"SEATS_EXHAUSTED"}. It never hands out a lease.
 */
package com.talnolio.stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class LicenseServerStandIn {

  public static void register(HttpServer server) {
    server.createContext("/licenseserver/", LicenseServerStandIn::handle);
  }

  private static void handle(HttpExchange exchange) throws IOException {
    exchange.getRequestBody().readAllBytes();
    String status = exchange.getRequestURI().getPath().endsWith("/reserveSeat") ? "SEATS_EXHAUSTED" : "INVALID_CREDENTIALS";
    System.out.println("licence server stand-in: " + exchange.getRequestURI().getPath() + " -> " + status);
    byte[] answer = ("{\"statusCode\":\"" + status + "\",\"msg\":\"Refused by the stand-in licence server.\"}")
        .getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(200, answer.length);
    exchange.getResponseBody().write(answer);
    exchange.close();
  }
}
