package org.zeroturnaround.jrebel.ide.common.support.request;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.jetbrains.annotations.NotNull;
import org.json.simple.JSONObject;
import org.zeroturnaround.jrebel.ide.common.support.SupportDataSender;

/**
 * A request to the support back-end, at the URL of the setting {@value #URL_PROPERTY}. Requests to the back-end
 * itself are signed: header {@value #TIMESTAMP_HEADER} holds the time in milliseconds and the
 * <code>Authorization</code> header <code>HMAC &lt;ide&gt;:&lt;hex HMAC-SHA256 of timestamp, newline and body&gt;</code>.
 */
public abstract class AbstractRequest {

  public static final String URL_PROPERTY = "rebel.support.url";
  static final String TIMESTAMP_HEADER = "x-rebel-timestamp";
  private static final String DEFAULT_URL = "https://support.vendor.example/api/";
  private static final String BUCKET_REGION = "eu-west-1";
  private static final String HMAC_KEY = "jrebel-ide-support";

  private final SupportDataSender.IDE ide;

  protected AbstractRequest(@NotNull SupportDataSender.IDE ide) {
    this.ide = ide;
  }

  @NotNull
  public abstract HttpResponse send(@NotNull HttpClient client) throws IOException;

  /** @return the back-end's base URL followed by the given path */
  @NotNull
  protected String getUrl(@NotNull String relativePath) {
    String base = System.getProperty(URL_PROPERTY, DEFAULT_URL);
    return (base.endsWith("/") ? base : base + "/") + relativePath;
  }

  @NotNull
  protected String getBucketRegion() {
    return BUCKET_REGION;
  }

  protected void setHmacAuth(@NotNull HttpEntityEnclosingRequestBase request, @NotNull JSONObject body) throws IOException {
    String timestamp = String.valueOf(System.currentTimeMillis());
    String signature = new HmacUtils(HmacAlgorithms.HMAC_SHA_256, HMAC_KEY.getBytes(StandardCharsets.UTF_8))
        .hmacHex(timestamp + "\n" + body.toJSONString());
    request.setHeader(TIMESTAMP_HEADER, timestamp);
    request.setHeader("Authorization", "HMAC " + ide.name().toLowerCase() + ":" + signature);
  }
}
