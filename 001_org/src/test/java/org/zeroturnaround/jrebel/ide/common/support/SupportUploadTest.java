package org.zeroturnaround.jrebel.ide.common.support;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;
import com.talnolio.stubs.StubServer;
import com.talnolio.stubs.SupportStandIn;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;
import org.zeroturnaround.common.util.HttpClientBuilder;
import org.zeroturnaround.jrebel.client.TestClientAdapter;
import org.zeroturnaround.jrebel.ide.common.support.request.AbstractRequest;
import org.zeroturnaround.jrebel.ide.common.support.request.S3Request;
import org.zeroturnaround.jrebel.ide.common.support.request.ZtAwsRequest;
import org.zeroturnaround.jrebel.ide.common.support.request.ZtFridgeRequest;

/** The three steps of a support upload against the upload stand-in. */
public class SupportUploadTest {

  @Test
  public void uploadsZipMetadataAndForm() throws Exception {
    TestClientAdapter.install();
    HttpServer server = StubServer.start(0);
    try {
      System.setProperty(AbstractRequest.URL_PROPERTY, "http://localhost:" + server.getAddress().getPort() + "/support/");
      File zip = File.createTempFile("support", ".zip");
      Files.write(zip.toPath(), "PK logs".getBytes(StandardCharsets.US_ASCII));
      HttpClient client = new HttpClientBuilder().withTimeout(5000).build();
      SupportDataSender.IDE ide = SupportDataSender.IDE.JDEVELOPER;

      HttpResponse signed = new ZtAwsRequest(ide, new SupportFormData("me@example.com", "Nothing reloads")).send(client);
      assertEquals(200, signed.getStatusLine().getStatusCode());
      JSONObject reply = (JSONObject) JSONValue.parse(EntityUtils.toString(signed.getEntity()));
      HttpResponse uploaded = new S3Request(ide, reply, zip).send(client);
      assertEquals(200, uploaded.getStatusLine().getStatusCode());
      EntityUtils.consume(uploaded.getEntity());
      HttpResponse form = new ZtFridgeRequest(ide, reply, "Nothing reloads").send(client);
      assertEquals(200, form.getStatusLine().getStatusCode());

      String name = (String) reply.get("file_name");
      assertEquals("PK logs", Files.readString(SupportStandIn.DIR.resolve(name)));
      String meta = Files.readString(SupportStandIn.DIR.resolve(name + ".meta"));
      assertTrue(meta, meta.contains("x-amz-meta-email: " + SupportUtil.encodeBase64("me@example.com") + "\n"));
      assertTrue(meta, meta.contains("x-amz-meta-comment: " + SupportUtil.encodeBase64("Nothing reloads") + "\n"));
      assertEquals("{\"comment\":\"Nothing reloads\"}", Files.readString(SupportStandIn.DIR.resolve(name + ".json")));

      try {
        new S3Request(ide, new JSONObject(), zip);
        fail();
      }
      catch (IOException expected) {
        assertEquals("There is no metadata in response", expected.getMessage());
      }
    }
    finally {
      server.stop(0);
    }
  }
}
