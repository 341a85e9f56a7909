package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Calendar;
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
import org.zeroturnaround.javarebel.Licensing.ActivationException;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;
import org.zeroturnaround.javarebel.preferences.Preferences;

/**
 * The licence-server client. Each operation POSTs the installation GUID and e-mail (form fields
 * {@code guid}, {@code email}) to {@code <licence-server URL>/<operation>} and reads a JSON object with the
 * keys of {@link LicenseProvider}. A lease counts only if its signature verifies with
 * {@link SignatureVerifier} over {@code validFrom;validUntil;serverGuid;licenseType;guid;serverRandomness}.
 * A refusal becomes a {@link LicensingException} whose cause is an {@link ActivationException}: 12-16 the
 * managed activation states, 20 clients limit exceeded, 23 user blocked, 17 any other refusal.
 */
public final class LicenseServerClient implements LicenseServerApi {

  private static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing");

  static final String CONNECTION_FAILED = "License server connection failed.";

  private static final LicenseServerClient INSTANCE = new LicenseServerClient();

  private static volatile Lease cachedLease;

  public static void resetState() {
    cachedLease = null;
  }

  /** @return whether an offline seat is held, so that no other activation may take place */
  public static boolean isBlocked() {
    return LicenseStore.prefs().getBytes(LicenseStore.LEASE_SIGNATURE) != null;
  }

  public static LicenseServerClient getInstance() {
    return INSTANCE;
  }

  public static LicenseServerApi getServerLicensing() {
    return INSTANCE;
  }

  /** @return the lease, or null if the server refused; a failed connection is thrown as an IllegalStateException */
  public Lease getGreedyLease() {
    Lease lease = cachedLease;
    if (lease != null && lease.getValidUntil() != null && Calendar.getInstance().before(lease.getValidUntil())) {
      return lease;
    }
    try {
      return cachedLease = toLease(call("lease", "greedy", "true"));
    }
    catch (LicensingException e) {
      LOG.info("No lease from the License Server: " + e.getMessage());
      if (CONNECTION_FAILED.equals(e.getMessage())) {
        throw new IllegalStateException(CONNECTION_FAILED, e);
      }
      return null;
    }
  }

  public Lease getLease() throws LicensingException {
    return cachedLease = toLease(call("lease", "greedy", "false"));
  }

  public RemoteLicenseData getRemoteData() throws LicensingException {
    return toRemoteData(call("remote"));
  }

  public RemoteLicenseData getStatusCheckData() throws LicensingException {
    return toRemoteData(call("statusCheck"));
  }

  public void pingServer() throws LicensingException {
    call("ping");
  }

  public void goOnline() throws ActivationException {
    activationCall("online");
    LicenseStore.prefs().remove(LicenseStore.LEASE_SIGNATURE);
  }

  public void goOffline(int minutes) throws ActivationException {
    JSONObject answer = activationCall("offline", "minutes", String.valueOf(minutes));
    try {
      toLease(answer);
    }
    catch (LicensingException e) {
      throw toActivationException(e);
    }
    LicenseStore.prefs().putBytes(LicenseStore.LEASE_SIGNATURE, ByteUtils.fromBase64String((String) answer.get(LicenseProvider.SIGNATURE_KEY)));
  }

  public License reserveSeat() throws ActivationException {
    try {
      License info = LicenseInfoFactory.createLicenseServerInfo(toLease(activationCall("reserveSeat")));
      info.validate();
      return info;
    }
    catch (LicensingException e) {
      throw toActivationException(e);
    }
  }

  public void getPendingStatus() throws ActivationException {
    activationCall("pendingStatus");
  }

  private JSONObject activationCall(String operation, String... params) throws ActivationException {
    try {
      return call(operation, params);
    }
    catch (LicensingException e) {
      throw toActivationException(e);
    }
  }

  private static ActivationException toActivationException(LicensingException e) {
    return e.getCause() instanceof ActivationException ? (ActivationException) e.getCause() : new ActivationException(17, e, e.getMessage());
  }

  private JSONObject call(String operation, String... params) throws LicensingException {
    String url = LicenseServerSettings.getServerUrl();
    if (url == null) {
      throw new LicensingException("No License Server configured.");
    }
    JSONObject answer;
    try {
      HttpPost post = new HttpPost(url.replaceAll("/+$", "") + "/" + operation);
      List<NameValuePair> form = new ArrayList<NameValuePair>();
      form.add(new BasicNameValuePair("guid", InstallationInfo.getInstallationGuid()));
      if (LicenseServerSettings.getEmail() != null) {
        form.add(new BasicNameValuePair("email", LicenseServerSettings.getEmail()));
      }
      for (int i = 0; i + 1 < params.length; i += 2) {
        form.add(new BasicNameValuePair(params[i], params[i + 1]));
      }
      post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
      HttpResponse response = new HttpClientBuilder().withTimeout(30000).build().execute(post);
      answer = (JSONObject) JSONValue.parse(EntityUtils.toString(response.getEntity(), "UTF-8"));
    }
    catch (Exception e) {
      LOG.error(operation + " at " + url + " failed", e);
      throw new LicensingException(CONNECTION_FAILED, e);
    }
    if (answer == null) {
      throw new LicensingException(CONNECTION_FAILED);
    }
    String status = String.valueOf(answer.get(LicenseProvider.STATUS_CODE_KEY));
    LOG.debug("License Server answered {} to {}", status, operation);
    if (LicenseProvider.STATUS_SUCCESS.equals(status)) {
      Preferences prefs = LicenseStore.prefs();
      putIfSet(prefs, "license-server-version", answer.get(LicenseProvider.SERVER_VERSION_KEY));
      putIfSet(prefs, "license-server-guid", answer.get(LicenseProvider.SERVER_GUID_KEY));
      putIfSet(prefs, "license-server-zero-ids", answer.get(LicenseProvider.ZERO_IDS_KEY));
      return answer;
    }
    String text = Messages.get(status) + (answer.get(LicenseProvider.MSG_KEY) != null ? " " + answer.get(LicenseProvider.MSG_KEY) : "");
    throw new LicensingException(text, new ActivationException(faultCode(status), null, text));
  }

  private static int faultCode(String status) {
    if (LicenseProvider.STATUS_CLIENT_PENDING.equals(status) || LicenseProvider.STATUS_CLIENT_NEW.equals(status)) {
      return 12;
    } else if (LicenseProvider.STATUS_CLIENT_CONFIRMED.equals(status)) {
      return 13;
    } else if (LicenseProvider.STATUS_CLIENT_TIMED_OUT.equals(status)) {
      return 14;
    } else if (LicenseProvider.STATUS_CLIENT_ACTIVATED.equals(status)) {
      return 15;
    } else if (LicenseProvider.STATUS_CONFIRMATION_EMAIL_FAILED.equals(status)) {
      return 16;
    } else if (LicenseProvider.STATUS_CLIENTS_LIMIT_EXCEEDED.equals(status)) {
      return 20;
    } else if (LicenseProvider.STATUS_USER_BLOCKED.equals(status)) {
      return 23;
    }
    return 17;
  }

  private static void putIfSet(Preferences prefs, String key, Object value) {
    if (value != null) {
      prefs.put(key, value.toString());
    }
  }

  private static String text(JSONObject answer, String key) {
    Object value = answer.get(key);
    return value == null ? null : value.toString();
  }

  private static Lease toLease(JSONObject answer) throws LicensingException {
    String signedData = text(answer, LicenseProvider.VALID_FROM_KEY) + ";" + text(answer, LicenseProvider.VALID_UNTIL_KEY) + ";"
        + text(answer, LicenseProvider.SERVER_GUID_KEY) + ";" + text(answer, LicenseProvider.LICENSE_TYPE_KEY) + ";"
        + InstallationInfo.getInstallationGuid() + ";" + text(answer, LicenseProvider.SERVER_RANDOMNESS_KEY);
    verify(signedData, answer);
    return new Lease(CalendarUtils.calendarFromMillis(Long.valueOf(text(answer, LicenseProvider.VALID_FROM_KEY))),
        CalendarUtils.calendarFromMillis(Long.valueOf(text(answer, LicenseProvider.VALID_UNTIL_KEY))),
        text(answer, LicenseProvider.SERVER_GUID_KEY), text(answer, LicenseProvider.FALLBACK_URL_KEY),
        Boolean.parseBoolean(text(answer, "offline")), Boolean.parseBoolean(text(answer, "trial")),
        Integer.parseInt(text(answer, LicenseProvider.LICENSE_TYPE_KEY)));
  }

  private static RemoteLicenseData toRemoteData(JSONObject answer) throws LicensingException {
    String value = text(answer, LicenseProvider.FALLBACK_URL_KEY);
    verify(value + ";" + InstallationInfo.getInstallationGuid() + ";" + text(answer, LicenseProvider.SERVER_RANDOMNESS_KEY), answer);
    return new RemoteLicenseData(value);
  }

  private static void verify(String signedData, JSONObject answer) throws LicensingException {
    boolean verified;
    try {
      verified = SignatureVerifier.verify(signedData, ByteUtils.fromBase64String(text(answer, LicenseProvider.SIGNATURE_KEY)));
    }
    catch (Exception e) {
      verified = false;
    }
    if (!verified) {
      throw new LicensingException(Messages.get(LicenseProvider.STATUS_SIGNATURE_ERROR));
    }
  }
}
