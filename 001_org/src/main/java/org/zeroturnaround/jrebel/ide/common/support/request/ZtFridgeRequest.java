/*
 * Builds and sends an HTTP PUT that attaches a user comment, plus optional license, app-server and
 * IDE metadata, to the file named in an earlier JSON response. The constructor does all the work:
 * it reads the file name, assembles the JSON body, applies HMAC auth through the base class and
 * sets the UTF-8 entity. By the time send is called, the request is complete, so send only
 * executes it and returns the raw response.
 */
package org.zeroturnaround.jrebel.ide.common.support.request;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.stats.UsedContainerManager;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.ide.common.support.SupportDataSender;

public class ZtFridgeRequest extends AbstractRequest {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(ZtFridgeRequest.class);

  /**
   * Fully built in the constructor and never reassigned, so every send call executes the same
   * prepared request.
   */
  private final HttpPut put;

  public ZtFridgeRequest(@NotNull SupportDataSender.IDE ide, @NotNull JSONObject responseJson,
      @NotNull String comment) throws IOException {
    super(ide);
    put = createZtFridgePut(responseJson, comment);
  }

  private HttpPut createZtFridgePut(@NotNull JSONObject responseJson, @NotNull String comment)
      throws IOException {
    // A missing or JSON-null "file_name" makes the constructor fail with IOException; a non-string
    // value would fail at this cast instead.
    String fileName = (String) responseJson.get("file_name");

    if (fileName == null) {
      throw new IOException("There is no filename in response");
    }
    HttpPut fridgePutRequest = new HttpPut(getUrl("fridge/") + "/" + fileName);
    JSONObject body = new JSONObject();
    body.put("comment", comment);
    // Metadata is best effort: if a NullPointerException escapes addMetadata, any keys already put
    // stay in the body and the request is still built with the comment.
    try {
      addMetadata(body);
    } catch (NullPointerException e) {
      log.error("Caught unexpected NPE, will continue as this is non fatal, but please report anyway! {}", e);
    }

    // Runs after the body is complete and before it is serialized, so the auth step receives the
    // same JSON that then becomes the entity.
    setHmacAuth(fridgePutRequest, body);

    fridgePutRequest.setEntity(new StringEntity(body.toJSONString(), "UTF-8"));
    return fridgePutRequest;
  }

  @Override
  @NotNull
  public HttpResponse send(@NotNull HttpClient client) throws IOException {
    log.debug("Sending optional metadata to Fridge");
    return client.execute(put);
  }

  @NotNull
  public HttpPut getPut() {
    return put;
  }

  /**
   * Adds nothing when the watcher has no licensing info. Otherwise every field goes through
   * putIfNotNull, so absent values are left out rather than written as null.
   */
  private void addMetadata(@NotNull JSONObject json) {

    Licensing.SDKLicenseInfo info = Watcher.getLastLicensingInfo();
    if (info == null) {
      log.debug("Unable to collect metadata, Watcher returned null.");
      return;
    }
    PreferencesWrapper prefs = PreferencesWrapper.getInstance();
    UsedContainerManager manager = new UsedContainerManager(prefs.getPrefs());
    String[][] containers = manager.getUsedContainers();
    JRebelClientSettings settings = JRebelClientAdapter.getInstance().getClientSettings();

    putIfNotNull("first-name", info.getFirstName(), json);

    putIfNotNull("last-name", info.getLastName(), json);

    putIfNotNull("email", info.getEMail(), json);

    putIfNotNull("organization", info.getLicenseeOrganization(), json);

    // StringUtils.join gives null for a null id collection, so the key is then skipped; ids like a
    // and b become "a,b".
    putIfNotNull("zero-ids", StringUtils.join(info.getZeroIds(), ","), json);

    putIfNotNull("license-uid", info.getUid(), json);

    // Only the first used container is reported. An empty outer array is logged and skipped. A
    // first row with one entry still writes app-server but leaves out its version.
    if (containers != null) {
      try {
        putIfNotNull("app-server", containers[0][0], json);
        putIfNotNull("app-server-version", containers[0][1], json);
      } catch (ArrayIndexOutOfBoundsException ignore) {
        log.debug("Caught index out of bounds exception when processing the app server.");
      }
    }
    if (settings != null) {
      // A null core type throws NullPointerException here, which stops the remaining metadata and
      // is caught in createZtFridgePut.
      putIfNotNull("jrebel-core", settings.getCoreType().toString().toLowerCase(), json);
      putIfNotNull("jrebel-version", settings.getProperty("rebel.version"), json);
      putIfNotNull("ide", settings.getProperty("rebel.env.ide"), json);
      putIfNotNull("ide-version", settings.getProperty("rebel.env.ide.version"), json);
      putIfNotNull("ide-plugin-version", settings.getProperty("rebel.env.ide.plugin.version"), json);
    }

    // Both values must be present; if only one is, neither license key is written.
    if (info.getTypeAsString() != null && info.getSourceAsString() != null) {
      putIfNotNull("license-type", info.getTypeAsString().toLowerCase(), json);
      putIfNotNull("license-source", info.getSourceAsString().toLowerCase(), json);
    }
  }

  private void putIfNotNull(@NotNull String key, @Nullable String value, @NotNull JSONObject json) {
    // Empty strings are skipped as well as null, so a blank email adds no "email" key.
    if (value == null || value.isEmpty()) {
      log.debug("Cannot add the property \"{}\" as its value is null.", key);
    } else {
      json.put(key, value);
    }
  }
}
