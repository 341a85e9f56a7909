/*
 * STAND-IN (stubs/) for the myJRebel subscription service that the licensing client
 * (com.talnolio.javarebel.TokenParser) asks for a subscription token. Point the settings rebel.myjrebel.host=localhost
 * and rebel.myjrebel.port=<port> at it. It always refuses: every request under /myjrebel/ gets the result code
 * responseStatusInvalidAuthenticationToken (each value a JSON array of byte values, as the service encodes it).
 */
package com.talnolio.stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class MyJRebelStandIn {

  public static void register(HttpServer server) {
    server.createContext("/myjrebel/", MyJRebelStandIn::handle);
  }

  private static void handle(HttpExchange exchange) throws IOException {
    exchange.getRequestBody().readAllBytes();
    System.out.println("myJRebel stand-in: " + exchange.getRequestURI().getPath() + " -> responseStatusInvalidAuthenticationToken");
    StringBuilder code = new StringBuilder();
    for (byte b : "responseStatusInvalidAuthenticationToken".getBytes(StandardCharsets.US_ASCII)) {
      code.append(code.length() == 0 ? "" : ",").append(b);
    }
    byte[] answer = ("{\"resultCode\":[" + code + "]}").getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(200, answer.length);
    exchange.getResponseBody().write(answer);
    exchange.close();
  }
}
