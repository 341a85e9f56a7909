/*
 * STAND-IN (stubs/) for the support back-end and its upload bucket that the IDE's support requests go to
 * (system property rebel.support.url, e.g. http://localhost:<port>/support/). It checks the HMAC signature of
 * the signed requests and then
 *  - POST aws/sign_s3/: answers an upload URL on itself, the Content-Type, the metadata headers the upload must
 *    carry (x-amz-meta-email, x-amz-meta-comment from the request's metadata) and a new file name;
 *  - PUT s3/<name>: stores the uploaded zip as <name> and its x-amz-meta-* headers as <name>.meta;
 *  - PUT fridge/<name>: stores the JSON body as <name>.json.
 * Files go to the folder of the system property stubs.support.dir, else a new temporary folder (DIR).
 */
package com.talnolio.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SupportStandIn {

  private static final String HMAC_KEY = "jrebel-ide-support";
  private static final Pattern FIELD = Pattern.compile("\"(email|comment)\":\"([^\"]*)\"");

  public static final Path DIR;

  static {
    try {
      String dir = System.getProperty("stubs.support.dir");
      DIR = dir != null ? Files.createDirectories(Paths.get(dir)) : Files.createTempDirectory("support-uploads");
    }
    catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  public static void register(HttpServer server) {
    server.createContext("/support/", SupportStandIn::handle);
  }

  private static void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath().substring("/support/".length());
    String name = path.substring(path.indexOf('/') + 1).replaceAll("^/+", "");
    byte[] body;
    try (InputStream in = exchange.getRequestBody()) {
      body = in.readAllBytes();
    }
    int status = 200;
    String answer = "";
    if (path.startsWith("s3/")) {
      StringBuilder meta = new StringBuilder();
      for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
        if (header.getKey().toLowerCase().startsWith("x-amz-meta-")) {
          meta.append(header.getKey().toLowerCase()).append(": ").append(header.getValue().get(0)).append('\n');
        }
      }
      Files.write(DIR.resolve(name), body);
      Files.writeString(DIR.resolve(name + ".meta"), meta);
    }
    else if (!signed(exchange, body)) {
      status = 401;
      answer = "{\"error\":\"bad signature\"}";
    }
    else if (path.equals("aws/sign_s3/")) {
      String fileName = UUID.randomUUID() + ".zip";
      String url = "http://localhost:" + exchange.getLocalAddress().getPort() + "/support/s3/" + fileName;
      StringBuilder metadata = new StringBuilder();
      Matcher m = FIELD.matcher(new String(body, StandardCharsets.US_ASCII));
      while (m.find()) {
        metadata.append(metadata.length() == 0 ? "" : ",").append("\"x-amz-meta-").append(m.group(1)).append("\":\"").append(m.group(2)).append('"');
      }
      answer = "{\"url\":\"" + url + "\",\"Content-Type\":\"application/zip\",\"metadata\":{" + metadata + "},\"file_name\":\"" + fileName + "\"}";
    }
    else if (path.startsWith("fridge/")) {
      Files.write(DIR.resolve(name + ".json"), body);
    }
    else {
      status = 404;
    }
    System.out.println("support stand-in: " + exchange.getRequestMethod() + " " + path + " -> " + status + " " + answer);
    byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  /** Authorization: HMAC <ide>:<hex HMAC-SHA256 of "<x-rebel-timestamp>\n<body>"> */
  private static boolean signed(HttpExchange exchange, byte[] body) {
    String auth = exchange.getRequestHeaders().getFirst("Authorization");
    String timestamp = exchange.getRequestHeaders().getFirst("x-rebel-timestamp");
    if (auth == null || timestamp == null || !auth.startsWith("HMAC ") || auth.indexOf(':') < 0) {
      return false;
    }
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(HMAC_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      byte[] expected = mac.doFinal((timestamp + "\n" + new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
      byte[] given = HexFormat.of().parseHex(auth.substring(auth.indexOf(':') + 1));
      return MessageDigest.isEqual(expected, given);
    }
    catch (Exception e) {
      return false;
    }
  }
}
