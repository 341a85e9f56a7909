/*
 * STAND-IN (stubs/) for the usage-analytics collector that the metrics back-ends post to
 * (system property rebel.metrics.url, e.g. http://localhost:<port>/metrics/). It accepts every
 * event POSTed under /metrics/ (track, register), prints it and answers 200; it keeps the events
 * it got in EVENTS for the tests of the same JVM.
 */
package com.talnolio.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CollectorStandIn {

  /** Each event as "<path> <json body>". */
  public static final BlockingQueue<String> EVENTS = new LinkedBlockingQueue<String>();

  public static void register(HttpServer server) {
    server.createContext("/metrics/", CollectorStandIn::handle);
  }

  private static void handle(HttpExchange exchange) throws IOException {
    String event;
    try (InputStream in = exchange.getRequestBody()) {
      event = exchange.getRequestURI().getPath() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    System.out.println("collector: " + event);
    EVENTS.add(event);
    byte[] answer = "{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(200, answer.length);
    exchange.getResponseBody().write(answer);
    exchange.close();
  }
}
