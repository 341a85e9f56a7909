package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.zeroturnaround.common.util.HttpClientBuilder;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

/**
 * The myJRebel client: sends the authentication token and the installation GUID to the subscription
 * service ({@code rebel.myjrebel.host} / {@code rebel.myjrebel.port}; https on port 443, else http) and
 * reads its answer into a {@link SubscriptionToken}.
 */
public final class TokenParser {

  private static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing-myJRebel");

  static final String PATH = "/myjrebel/subscription";

  /** @return the answer of the service, or null when there is none */
  public static SubscriptionToken parse(byte[] authToken) {
    int port = LicenseServerSettings.getPort();
    String url = (port == 443 ? "https" : "http") + "://" + LicenseServerSettings.getHost() + ":" + port + PATH;
    String installInfo = InstallationInfo.getInstallationGuid();
    try {
      HttpPost post = new HttpPost(url);
      List<NameValuePair> form = new ArrayList<NameValuePair>();
      form.add(new BasicNameValuePair("authToken", ByteUtils.toBase64String(authToken)));
      form.add(new BasicNameValuePair("installation", installInfo));
      post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
      HttpResponse response = new HttpClientBuilder().withTimeout(30000).build().execute(post);
      String body = EntityUtils.toString(response.getEntity(), "UTF-8");
      Object json = JSONValue.parse(body);
      if (!(json instanceof JSONObject)) {
        LOG.warn("myJRebel answered " + response.getStatusLine() + " without a JSON object");
        return null;
      }
      return new SubscriptionToken((JSONObject) json, installInfo);
    }
    catch (Exception e) {
      LOG.error("Could not reach myJRebel at " + url, e);
      return null;
    }
  }
}
