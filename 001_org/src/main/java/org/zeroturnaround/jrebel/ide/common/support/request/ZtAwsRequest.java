package org.zeroturnaround.jrebel.ide.common.support.request;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.jetbrains.annotations.NotNull;
import org.json.simple.JSONObject;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.support.SupportDataSender;
import org.zeroturnaround.jrebel.ide.common.support.SupportFormData;
import org.zeroturnaround.jrebel.ide.common.support.SupportUtil;

public class ZtAwsRequest extends AbstractRequest {

  private static final int MAX_COMMENT_LENGTH = 1024;
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(ZtAwsRequest.class);

  private final HttpPost post;
  private final SupportFormData data;

  public ZtAwsRequest(@NotNull SupportDataSender.IDE ide, @NotNull SupportFormData data) throws IOException {
    super(ide);
    // data must be assigned first because createZtPost reads it; swapping these lines would call
    // getComment on a null field.
    this.data = data;
    this.post = createZtPost();
  }

  @NotNull
  private HttpPost createZtPost() throws IOException {
    HttpPost post = new HttpPost(getUrl("aws/sign_s3/"));
    // Comments over 1024 characters become 1021 characters plus "...", so a 2000-character comment
    // sends exactly 1024; a null comment stays null.
    String shortenedComment = StringUtils.abbreviate(data.getComment(), MAX_COMMENT_LENGTH);

    JSONObject metadata = new JSONObject();
    metadata.put("email", SupportUtil.encodeBase64(data.getEmail()));
    metadata.put("comment", SupportUtil.encodeBase64(shortenedComment));

    JSONObject body = new JSONObject();
    body.put("metadata", metadata);
    body.put("region", getBucketRegion());

    // The body must be complete here because this same object is passed for authentication and
    // then serialized; a field added after this call would be sent without setHmacAuth having seen
    // it.
    setHmacAuth(post, body);

    post.setEntity(new StringEntity(body.toJSONString(), "US-ASCII"));
    return post;
  }

  @NotNull
  @Override
  public HttpResponse send(@NotNull HttpClient client) throws IOException {
    log.debug("Requesting the Amazon URL from the ZT backend");
    return client.execute(post);
  }

  @NotNull
  public HttpPost getPost() {
    return post;
  }

}
