package org.zeroturnaround.javarebel.reporting.backend;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONObject;
import org.zeroturnaround.common.util.HttpClientBuilder;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

/**
 * Posts each message as JSON (name, id, properties, timestamp) to the usage-analytics collector at
 * {@code <rebel.metrics.url><path>}: {@link #TRACK} for the events, {@link #REGISTER} for the user registration.
 */
public class HttpMessageBackend implements MessageBackend {

  public static final String URL_PROPERTY = "rebel.metrics.url";
  public static final String DEFAULT_URL = "https://api.talnolio.com/metrics/";
  public static final String TRACK = "track";
  public static final String REGISTER = "register";

  private final String path;
  private String url;
  private HttpClient client;

  public HttpMessageBackend(String path) {
    this.path = path;
  }

  @Override
  public void init() {
    url = System.getProperty(URL_PROPERTY, DEFAULT_URL) + path;
    client = new HttpClientBuilder().withTimeout(10000).build();
  }

  @Override
  @SuppressWarnings("unchecked")
  public void sendMessage(ReportMessage message) throws IOException {
    JSONObject json = new JSONObject();
    json.put("name", message.getName());
    json.put("id", message.getId());
    json.put("properties", message.getProperties());
    json.put("timestamp", message.getTimestamp());

    HttpPost post = new HttpPost(url);
    post.setEntity(new StringEntity(json.toJSONString(), ContentType.APPLICATION_JSON));
    HttpResponse response = client.execute(post);
    EntityUtils.consumeQuietly(response.getEntity());
    int status = response.getStatusLine().getStatusCode();
    if (status / 100 != 2) {
      throw new IOException("Usage-analytics collector at " + url + " answered " + response.getStatusLine());
    }
  }
}
