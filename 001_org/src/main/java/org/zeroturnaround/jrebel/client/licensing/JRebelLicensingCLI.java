/*
 * Implements the command-line client's licensing operations on top of the LicensingFactory
 * singleton: activating from a key, a file or an online trial registration, reserving a seat,
 * switching offline and online, and reading license, trial and activation state. Activations run
 * through the inherited doActivationAction, and key and trial activations then pass through
 * processTrial, which sends a connectivity metric for valid evaluation licenses.
 * getLicensingStatus uses the last status held by Watcher to choose between polling a pending
 * activation, reserving a seat or reading the current license, then reports its result back to
 * Watcher. Trial registration calls an HTTP JSON API whose replies, like the locally built error
 * replies, share a status/content shape.
 */
package org.zeroturnaround.jrebel.client.licensing;

import com.talnolio.jrebel.ide.common.CoreType;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.jetbrains.annotations.NotNull;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.zeroturnaround.common.Either;
import org.zeroturnaround.common.util.HttpClientBuilder;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.Licensing.ActivationException;
import org.zeroturnaround.javarebel.Licensing.ExpiredLicenseException;
import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.javarebel.LicensingFactory;
import org.zeroturnaround.javarebel.SDKLicenceInfoProvider;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.preferences.PreferencesOperation;
import org.zeroturnaround.javarebel.reporting.MessagingErrorCallback;
import org.zeroturnaround.javarebel.reporting.Metrics;
import org.zeroturnaround.javarebel.reporting.MetricsBuilder;
import org.zeroturnaround.javarebel.reporting.MetricsFilter;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.MetricsStatisticsProvider;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.client.util.CachedValueKeeper;
import org.zeroturnaround.jrebel.ide.common.utils.FileUtils;

/** Licensing functionality implementation for CLI JRebel client plugin. */
public class JRebelLicensingCLI extends JRebelLicensing {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(JRebelLicensingCLI.class);

  /**
   * Holds the result of pinging the trial registration API. The callable yields true only when the
   * reply's status is 0; any other status, and any exception, yields false, so a failed ping reads
   * as "unavailable" rather than as an error.
   */
  private static final CachedValueKeeper<Boolean> TRIAL_API_ACCESSIBILITY_FLAG = new CachedValueKeeper<Boolean>(
      120000L,
      false,
      new Callable<Boolean>() {
        @Override
        public Boolean call() throws Exception {
          try {
            JSONObject jsonObject = getApiJsonResponse(log, HeadlessTrialAPI.JREBEL_ONLINE_REGISTRATION + "?ping");
            Long status = (Long) jsonObject.get("status");
            final String content = (String) jsonObject.get("content");
            // A reply without a "status" key makes this throw, which the catch below turns into
            // false.
            if (status.longValue() == 0) {
              return true;
            } else {
              log.debug(jsonObject.toJSONString());
            }
          } catch (Exception e) {
            log.error("trial API accessibility check failed: " + e.getMessage());
          }
          return false;
        }
      });

  @Override
  public void goOffline(int days) throws ActivationException {
    LicensingFactory.getInstance().goOffline(days);
    // Watcher is woken only after the mode change returns normally; if goOffline throws, no wakeup
    // happens.
    Watcher.wakeup();
  }

  @Override
  public void goOnline() throws ActivationException {
    LicensingFactory.getInstance().goOnline();
    Watcher.wakeup();
  }

  @Override
  public @NotNull LicensingStatus reserveSeat() throws ActivationException {
    SDKLicenseInfo result = LicensingFactory.getInstance().reserveSeat();
    if (result.isValid()) {
      return new LicensingStatus(result, null);
    } else {
      // Unlike getLicensingStatusDirectly, an invalid seat result carries no license info. The
      // fixed text is used only when the cleaned message is null.
      String errorMessage = removeUnnecessarySuffix(result.getErrorMessage());
      return new LicensingStatus(null, errorMessage == null ? "Could not get a seat from License Server" : errorMessage);
    }
  }

  @Override
  public Either<String, SDKLicenseInfo> activateLicenseToken(String licenseToken, final String email) {
    // Carriage returns and line feeds are stripped, so a token pasted across several lines is
    // activated as one string.
    licenseToken = licenseToken.replaceAll("(\\r|\\n)", "");
    // Passes offline=true, so a valid evaluation license from a key sends an offline connectivity
    // message.
    return processOfflineTrial(doActivationAction(new ActivationAction<String>() {
      @Override
      public SDKLicenseInfo activate(String license) throws ActivationException {
        SDKLicenseInfo info = LicensingFactory.getInstance().activateFromKey(license, email);
        // Any metric-sending errors are attached to the license info as its extra properties.
        info.setExtra(sendActivationMessage(info));
        return info;
      }
    }, licenseToken));
  }

  @Override
  public Either<String, SDKLicenseInfo> activateLicenseTokenWithException(String licenseToken, final String email)
      throws ActivationException {
    log.trace("JRebelLicensingCLI.activateLicenseTokenWithException() email=" + email);
    licenseToken = licenseToken.replaceAll("(\\r|\\n)", "");
    // Same flow as activateLicenseToken, but failures reach the caller as ActivationException
    // instead of an Either left value.
    return processOfflineTrial(doActivationActionWithException(new ActivationAction<String>() {
      @Override
      public SDKLicenseInfo activate(String license) throws ActivationException {
        SDKLicenseInfo info = LicensingFactory.getInstance().activateFromKey(license, email);
        info.setExtra(sendActivationMessage(info));
        return info;
      }
    }, licenseToken));
  }

  @Override
  public Either<String, SDKLicenseInfo> activateLicenseFile(File licenseFile) {
    // File activation skips processTrial, so no connectivity message is sent even for an
    // evaluation license.
    return doActivationAction(new ActivationAction<File>() {
      @Override
      public SDKLicenseInfo activate(File license) throws ActivationException {
        SDKLicenseInfo info = LicensingFactory.getInstance().activateFromFile(license);
        info.setExtra(sendActivationMessage(info));
        return info;
      }
    }, licenseFile);
  }

  @Override
  public @NotNull LicensingStatus getLicensingStatus() {
    LicensingStatus status = doCarefulWithFirstVersionOfLS3();

    // Only when Watcher judges this a change to a connection failure: up to three more attempts,
    // five seconds apart, so the call can block for about 15 seconds. An interrupt stops retrying
    // and keeps the last status.
    if (Watcher.isChangeToLSConnectionFailure(status)) {
      log.debug("should retry LS connection");
      int count = 0;
      while (++count <= 3) {
        if (status.isValid()) {
          break;
        }
        try {
          Thread.sleep(5000L);
          log.debug("retry {}", count);
          status = doCarefulWithFirstVersionOfLS3();
        } catch (InterruptedException e) {
          break;
        }
      }
    }

    // The returned status, after any retries, becomes Watcher's last known status for the next
    // call.
    Watcher.gotSomeLicensingStatus(status);
    return status;
  }

  private @NotNull LicensingStatus doCarefulWithFirstVersionOfLS3() {
    log.trace("doCarefulWithFirstVersionOfLS3");
    LicensingStatus lastKnownStatus = Watcher.getLastLicensingStatus();
    log.trace("lastKnownStatus " + lastKnownStatus);
    // Without a previous activation status, the current license is read directly.
    if (lastKnownStatus != null && lastKnownStatus.hasActivationStatus()) {
      ActivationStatus activationStatus = lastKnownStatus.getActivationStatus();
      if (activationStatus.isPending()) {
        // A pending activation is polled again: confirmed reads the license, activated reserves a
        // seat first, and anything else returns the polled status.
        LicensingStatus status = getActivationStatus();
        if (status.hasActivationStatus() && status.getActivationStatus().isConfirmed()) {
          return getLicensingStatusDirectly();
        } else if (status.hasActivationStatus() && status.getActivationStatus().isActivated()) {
          return activateForUser();
        }
        return status;
      } else if (activationStatus.isTimeout() || activationStatus.isConfirmationEmailFailed()) {
        // Timeout and failed confirmation email are terminal here: the previous status is returned
        // without calling the licensing API.
        return lastKnownStatus;
      } else if (activationStatus.isConfirmed()) {
        return getLicensingStatusDirectly();
      } else if (activationStatus.isActivated()) {
        return activateForUser();
      }
    }
    return getLicensingStatusDirectly();
  }

  private @NotNull LicensingStatus activateForUser() {
    log.debug("activate for user");
    try {
      // A failed reservation is only logged; the license state is read either way, so the caller
      // sees whatever that read reports.
      reserveSeat();

      log.trace("reserved successfully");
    } catch (ActivationException e) {
      log.debug("reserve failed " + e);
    } catch (Exception e) {
      log.debug("reserve failed with general exception " + e);
    }
    LicensingStatus ret = getLicensingStatusDirectly();
    log.debug("direct status " + ret);
    return ret;
  }

  private @NotNull LicensingStatus getLicensingStatusDirectly() {
    log.debug("getLicensingStatus");
    Licensing.SDKLicenseInfo license;
    try {
      license = LicensingFactory.getInstance().getCurrentLicense();
      if (license.isValid()) {
        return new LicensingStatus(license, null);
      } else {
        String errorMessage = license.getErrorMessage();
        // Both a missing message and the no-license-found message become the same user-facing
        // text.
        if (errorMessage == null) {
          errorMessage = "You do not have a valid license!";
        } else if (errorMessage.equals("UNABLE TO INITIALIZE LICENSING - NO LICENSE FOUND")) {
          errorMessage = "You do not have a valid license!";
        }
        return new LicensingStatus(license, errorMessage);
      }
    } catch (ExpiredLicenseException e) {
      return new LicensingStatus(e.getLicenseInfo(), "Your JRebel license has expired!");
    } catch (ActivationException e) {
      log.debug("got ActivationException with faultCode " + e.getFaultCode());
      // Fault codes 4 and 12 to 16 become an activation status carrying that code. Any other code
      // is logged and rethrown unchecked, so callers of getLicensingStatus can receive a
      // RuntimeException.
      switch (e.getFaultCode()) {
        case 4:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
          return new LicensingStatus(new ActivationStatus(e.getFaultCode(), getActivationExceptionFaultString(e)));
        default:
          log.error(e);
          throw new RuntimeException("Invalid exception from licensing API", e);
      }
    }
  }

  @Override
  public Boolean isTrialFootstepDetected() {
    try {
      // Tri-state result: FALSE when the call returns normally, TRUE for fault 19, and null for
      // any other fault, meaning undetermined.
      LicensingFactory.getInstance().wasEvalHere();
      return Boolean.FALSE;
    } catch (ActivationException ex) {
      if (ex.getFaultCode() == 19) {
        return Boolean.TRUE;
      }
      return null;
    }
  }

  @Override
  public Calendar getFoundTrialLicenseEndDate() {
    try {
      // The end date arrives only through the exception. A normal return, an unrecognised fault,
      // or an unparsable fault string all end in the IllegalStateException below.
      LicensingFactory.getInstance().getTrialEnd();
    } catch (ActivationException ex) {
      if (ex.getFaultCode() == 11) {
        return null;
      } else if (ex.getFaultCode() == 19) {
        // the fault string carries the trial end time as hex milliseconds
        try {
          Calendar newcal = Calendar.getInstance();
          // For example, a fault string "ff" parses as 255 milliseconds after the epoch.
          newcal.setTimeInMillis(Long.parseLong(ex.getFaultString(), 16));
          return newcal;
        } catch (Exception e) {
        }
      }
    }
    throw new IllegalStateException();
  }

  @Override
  public LicensingStatus getActivationStatus() {
    log.trace("getActivationStatus()");
    try {
      LicensingFactory.getInstance().getPendingStatus();
    } catch (ExpiredLicenseException ignore) {
      log.trace("got ExpiredLicenseException", ignore);
    } catch (ActivationException e) {
      log.trace("got ActivationException with faultCode " + e.getFaultCode());
      // Codes 12 to 16 are kept as they are; any other fault code is reported as 12.
      int status = 12;
      switch (e.getFaultCode()) {
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
          status = e.getFaultCode();
          break;
      }
      return new LicensingStatus(new ActivationStatus(status, getActivationExceptionFaultString(e)));
    }
    // Reached when getPendingStatus returns normally or throws ExpiredLicenseException; both are
    // reported as status 12.
    return new LicensingStatus(new ActivationStatus(12, "Failed to communicate with Licensing API"));
  }

  @Override
  public boolean isTrialRegistrationAvailable() {
    try {
      // A failure inside the cache lookup also counts as unavailable.
      return TRIAL_API_ACCESSIBILITY_FLAG.get().booleanValue();
    } catch (Exception ex) {
      return false;
    }
  }

  @Override
  public Either<String, SDKLicenseInfo> registerTrial(final TrialRegistrationFormData data) {
    final String registeredVia = data.getRegisteredVia();
    // registered_via is appended only when it is set. This URL is the input that
    // doActivationAction hands to activate below.
    final String jsonRequestUrl = HeadlessTrialAPI.JREBEL_ONLINE_REGISTRATION + data.toString()
        + (registeredVia != null ? "&registered_via=" + registeredVia : "");
    return processOnlineTrial(doActivationAction(new ActivationAction<String>() {
      @Override
      public SDKLicenseInfo activate(String licenseInput) throws ActivationException {
        try {

          // A non-200 reply comes back as a JSON object whose status is the HTTP code, so it fails
          // the status-0 check below.
          JSONObject jsonObject = getApiJsonResponse(licenseInput);
          Long status = (Long) jsonObject.get("status");
          String trialToken = (String) jsonObject.get("content");
          // Success needs both status 0 and a non-null content, which is used as the license key.
          if (status.longValue() == 0 && trialToken != null) {
            if (registeredVia != null) {
              // The registration source is stored in preferences before activation, so it is kept
              // even if the activation that follows fails.
              getPreferences().put("registered-via", registeredVia);
            }
            final SDKLicenseInfo info = LicensingFactory.getInstance().activateFromKey(trialToken, null);
            info.setExtra(sendActivationMessage(info));
            return info;
          } else {
            log.debug(jsonObject.toJSONString());
            // This exception is caught just below and rewrapped, so its message ends up as its
            // toString text.
            throw new Licensing.ActivationException(3, null, jsonObject.toJSONString());
          }
        } catch (Exception e) {
          String overriddenMessage = e.toString();
          if (e instanceof Licensing.ActivationException) {
            Licensing.ActivationException ae = (Licensing.ActivationException) e;
            log.debug("Failed to register trial: " + ae.getFaultCode() + ". " + ae);
            if (18 == ae.getFaultCode()) {
              overriddenMessage = "Email address '" + data.getEmail() + "' has already been used. \"status\":-4";
            }
          }
          log.debug("Failed to register trial: " + e.toString());
          throw new Licensing.ActivationException(3, null, overriddenMessage);
        }
      }
    }, jsonRequestUrl));
  }

  public static void resetStaticCaches() {
    // Clears the cached ping result, so the next isTrialRegistrationAvailable call pings the API
    // again.
    TRIAL_API_ACCESSIBILITY_FLAG.reset();
  }

  protected JSONObject getApiJsonResponse(String url) throws IOException, ParseException {
    return getApiJsonResponse(log, url);
  }

  protected static JSONObject getApiJsonResponse(Log log, String url) throws IOException, ParseException {
    // A null URL produces status -1 without any network call.
    if (url == null) {
      return makeJsonResponse(-1, "Empty URL");
    }
    log.trace("getApiJsonResponse url=" + url);

    // The proxy is chosen for this specific URL from the client settings; the URL constructor
    // rejects a malformed address with an IOException.
    HttpClient httpclient = new HttpClientBuilder().withProxySettings(JRebelClientAdapter.getInstance().getClientSettings().getProxySettings(new URL(url)))
        .withTimeout(10000).build();

    HttpResponse response = httpclient.execute(new HttpGet(url));
    int statusCode = response.getStatusLine().getStatusCode();
    log.debug(url + " - status:" + statusCode);

    // Non-200 replies are not read; the status code and reason phrase are returned in the same
    // status/content shape the API uses.
    if (statusCode != 200) {
      return makeJsonResponse(statusCode, response.getStatusLine().getReasonPhrase());
    }

    BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
    try {
      StringBuilder result = new StringBuilder();
      String line = "";
      // Lines are joined without separators, which is harmless for JSON but drops any newlines
      // inside string values.
      while ((line = rd.readLine()) != null) {
        result.append(line);
      }
      EntityUtils.consume(response.getEntity());
      log.trace("result " + result.toString());
      // A body that is valid JSON but not an object fails this cast.
      return (JSONObject) new JSONParser().parse(result.toString());
    } finally {
      IOUtils.closeQuietly(rd);
    }
  }

  /**
   * The long parameter is boxed to Long, matching the (Long) casts that callers apply to parsed
   * API replies.
   */
  protected static JSONObject makeJsonResponse(long statusCode, String content) {
    JSONObject result = new JSONObject();
    result.put("status", statusCode);
    result.put("content", content);
    return result;
  }

  private Either<String, SDKLicenseInfo> processOnlineTrial(Either<String, SDKLicenseInfo> result) {
    return processTrial(result, false);
  }

  private Either<String, SDKLicenseInfo> processOfflineTrial(Either<String, SDKLicenseInfo> result) {
    return processTrial(result, true);
  }

  /**
   * Returns the result unchanged; the only side effect is the connectivity message for a valid
   * evaluation license.
   */
  private Either<String, SDKLicenseInfo> processTrial(Either<String, SDKLicenseInfo> result, boolean offline) {
    // 129 is the evaluation license type
    if (result != null && result.isRight() && result.getRight().isValid() && 129 == result.getRight().getLicenseType()) {
      sendConnectivityMessage(result.getRight(), offline);
    }
    return result;
  }

  private void sendConnectivityMessage(Licensing.SDKLicenseInfo info, boolean offline) {
    log.info("Sending connectivity message");
    Metrics metrics = getIDEMetrics(info);
    metrics.sendConnectivityMessage(offline);
  }

  private Metrics getIDEMetrics(final Licensing.SDKLicenseInfo info) {
    SDKLicenceInfoProvider licenceInfoProvider = new SDKLicenceInfoProvider() {
      @Override
      public Licensing.SDKLicenseInfo getLicenceInfo() {
        return info;
      }
    };
    // Each Metrics is built around a provider fixed to the given license info, rather than the
    // current license.
    return MetricsBuilder.getInstance(getPreferences(), getUserMetadata(), getJRebelMetadata(), licenceInfoProvider, MetricsStatisticsProvider.getInstance())
        .addFilter(MetricsFilter.FILTER_REMOTE)
        .addFilter(new MetricsFilter() {
          @Override
          public boolean shouldDiscardMessage(ReportMessage message) {
            // Checked per message, so when usage reporting is disabled in the configuration every
            // message is discarded.
            return !JRebelConfiguration.getDefault().usageReportingEnabled().getValueOrDefault();
          }
        })
        .addGlobalErrorCallback(new MessagingErrorCallback() {
          @Override
          public void callback(ReportMessage message, Exception exception) {
            log.error(exception);
          }
        })
        .build();
  }

  public Properties sendActivationMessage(final Licensing.SDKLicenseInfo info) {
    // The callbacks write into this Properties object, which is returned; it stays empty if
    // neither callback is invoked.
    final Properties errors = new Properties();
    log.info("Sending activation message");
    Metrics metrics = getIDEMetrics(info);
    metrics.sendActivationMessage(
        info,
        new MessagingErrorCallback() {
          @Override
          public void callback(ReportMessage message, Exception exception) {
            // Each error kind has its own key, so a second error of the same kind overwrites the
            // first.
            errors.setProperty("mixpanel-browser-issue", extractInfo(exception));

          }
        },
        new MessagingErrorCallback() {
          @Override
          public void callback(ReportMessage message, Exception exception) {
            errors.setProperty("mixpanel-core-issue", extractInfo(exception));
          }
        });

    return errors;
  }

  private String extractInfo(Throwable e) {
    // A null exception is recorded as an empty string; one without a message is recorded by its
    // class name.
    if (e == null) {
      return "";
    }
    return e.getMessage() != null ? e.getMessage() : e.getClass().getName();
  }

  @Deprecated
  public static Preferences getPreferences() {
    File baseFolder = JRebelCommon.getUserHomeDir();
    List<String> rwViolators = new ArrayList<String>();
    // If the base folder lacks full read-write access, a do-nothing Preferences is returned:
    // writes are dropped, and reads return the supplied default or null.
    if (!FileUtils.isJRebelFolderOk(baseFolder, rwViolators, 5000L)) {
      log.warn("Detected not full read-write access to the JRebel base folder : " + baseFolder + " " + rwViolators);
      return new Preferences() {
        @Override
        public void setWritingEnabled(boolean isEnabled) {
        }

        @Override
        public void run(PreferencesOperation op) {
        }

        @Override
        public void remove(String key) {
        }

        @Override
        public void putBytes(String key, byte[] value) {
        }

        @Override
        public void put(String key, String value) {
        }

        @Override
        public byte[] getBytes(String key, byte[] defaultValue) {
          return defaultValue;
        }

        @Override
        public byte[] getBytes(String key) {
          return null;
        }

        @Override
        public String get(String key, String defaultValue) {
          return defaultValue;
        }

        @Override
        public String get(String key) {
          return null;
        }

        @Override
        public void clear() {
        }
      };
    }
    // Only reached when the folder check passes.
    return PreferencesFactory.getInstance(baseFolder);

  }

  private UserMetadata getUserMetadata() {
    JRebelClientSettings settings = JRebelClientAdapter.getInstance().getClientSettings();
    // The user name comes from the rebel.user system property, or from user.name when that
    // property is unset.
    return new UserMetadata(
        System.getProperty("rebel.user", System.getProperty("user.name")),
        settings.getProperty(JRebelClientSettings.PROPERTY_REBEL_ENV_IDE),
        settings.getProperty(JRebelClientSettings.PROPERTY_REBEL_ENV_IDE_PRODUCT),
        settings.getProperty(JRebelClientSettings.PROPERTY_REBEL_ENV_IDE_VERSION),
        settings.getProperty(JRebelClientSettings.PROPERTY_REBEL_ENV_IDE_PLUGIN_VERSION));
  }

  private JRebelMetadata getJRebelMetadata() {
    JRebelClientSettings settings = JRebelClientAdapter.getInstance().getClientSettings();

    // The legacy core type is reported as "jrebel" and any other as "griffin"; the last two
    // metadata fields are left null.
    return new JRebelMetadata(
        settings.getCoreType() == CoreType.LEGACY ? "jrebel" : "griffin",
        settings.getCoreVersion(),
        null,
        null);
  }
}
