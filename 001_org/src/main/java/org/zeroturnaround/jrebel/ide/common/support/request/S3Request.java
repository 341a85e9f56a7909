/*
 * Builds an HTTP PUT that uploads a zip file to the URL named in an earlier backend JSON response,
 * and sends it through a caller-supplied HttpClient. The constructor builds the request once from
 * the response's url, Content-Type and metadata fields. send executes that stored request, and
 * getPut exposes it. A missing field raises IOException during construction, so an instance only
 * exists with a complete request.
 */
package org.zeroturnaround.jrebel.ide.common.support.request;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.FileEntity;
import org.jetbrains.annotations.NotNull;
import org.json.simple.JSONObject;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.support.SupportDataSender;

public class S3Request extends AbstractRequest {

  /**
   * Each constant's string is both the key looked up in the response metadata and the header name
   * set on the PUT.
   */
  public enum AmazonHeaders {
    COMMENT("x-amz-meta-comment"),
    EMAIL("x-amz-meta-email");

    public final String name;

    AmazonHeaders(String _name) {
      name = _name;
    }
  }

  private final HttpPut put;

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(S3Request.class);

  public S3Request(@NotNull SupportDataSender.IDE ide, @NotNull JSONObject responseJson,
      @NotNull File zip) throws IOException {
    super(ide);
    put = createS3Put(responseJson, zip);
  }

  @NotNull
  private HttpPut createS3Put(@NotNull JSONObject responseJson, @NotNull File zipContainingFiles)
      throws IOException {
    // A field holding another JSON type fails these casts with ClassCastException, not
    // IOException.
    JSONObject metadata = (JSONObject) responseJson.get("metadata");
    String url = (String) responseJson.get("url");
    String contentType = (String) responseJson.get("Content-Type");

    // The checks run in this order, so when several fields are missing only the metadata error is
    // reported.
    if (metadata == null) {
      throw new IOException("There is no metadata in response");
    }

    if (url == null) {
      throw new IOException("There is no URL in response");
    }

    if (contentType == null) {
      throw new IOException("There is no Content-Type in response");
    }

    log.debug("Got 1st step response from support backend : " + responseJson.toJSONString());

    HttpPut put = new HttpPut(url);
    put.setHeader("Content-Type", contentType);
    // The same Content-Type value goes to both the header and the file entity.
    put.setEntity(new FileEntity(zipContainingFiles, contentType));

    // Keys absent from metadata are skipped, so metadata holding only the email key yields only
    // the email header.
    for (AmazonHeaders header : AmazonHeaders.values()) {
      String value = (String) metadata.get(header.name);
      if (value != null) {
        put.setHeader(header.name, value);
      }
    }

    return put;
  }


  @Override
  @NotNull
  public HttpResponse send(@NotNull HttpClient client) throws IOException {
    log.debug("Sending the support data to Amazon");
    return client.execute(put);
  }

  @NotNull
  public HttpPut getPut() {
    return put;
  }

}
