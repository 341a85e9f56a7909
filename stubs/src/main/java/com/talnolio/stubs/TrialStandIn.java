/*
 * STAND-IN (stubs/) for the trial registration service that JRebelLicensingCLI calls (system property
 * rebel.trial.online_registration_url, e.g. http://localhost:<port>/trial/register). It answers the ping
 * (GET ...?ping) with {"status":0,"content":"pong"} and refuses every registration: a form with a field
 * missing gets {"status":-2,"content":"revalidate","field":"<field>"}, any other form
 * {"status":-1,"content":"Trial registration is not available."}. It never hands out a trial key.
 */
package com.talnolio.stubs;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class TrialStandIn {

  private static final String[] FIELDS = { "first_name", "last_name", "email", "phone", "organization" };

  public static void register(HttpServer server) {
    server.createContext("/trial/register", TrialStandIn::handle);
  }

  private static void handle(HttpExchange exchange) throws IOException {
    String query = exchange.getRequestURI().getRawQuery();
    String answer;
    if ("ping".equals(query)) {
      answer = "{\"status\":0,\"content\":\"pong\"}";
    }
    else {
      Map<String, String> form = new HashMap<String, String>();
      for (String pair : (query == null ? "" : query).split("&")) {
        String[] kv = pair.split("=", 2);
        form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
      }
      answer = "{\"status\":-1,\"content\":\"Trial registration is not available.\"}";
      for (String field : FIELDS) {
        if (form.getOrDefault(field, "").trim().isEmpty()) {
          answer = "{\"status\":-2,\"content\":\"revalidate\",\"field\":\"" + field + "\"}";
          break;
        }
      }
    }
    System.out.println("trial stand-in: " + query + " -> " + answer);
    byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(200, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }
}
