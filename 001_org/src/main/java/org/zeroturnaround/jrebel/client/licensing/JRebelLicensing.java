/*
 * Defines the abstract entry point for license operations: subclasses supply the activation, seat,
 * offline and trial calls, while the shared code here runs each activation through one common
 * result path. getInstance resolves the concrete instance through Watcher. The activation helpers
 * run an ActivationAction and turn its outcome into an Either, with an error message on the left
 * and a valid license on the right. They then pass the status to Watcher and notify a static
 * listener list. Error text comes from an activation exception's fault string, which is unwrapped
 * from a JSON "content" field when present and stripped of a trailing connection-failure sentence.
 */
package org.zeroturnaround.jrebel.client.licensing;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.zeroturnaround.common.Either;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * This class provides way to get Licensing instance.
 */
public abstract class JRebelLicensing {

    private static final Log log = JRebelClientAdapter.getInstance().getLogger(JRebelLicensing.class);

    protected static final String MSG_LICENSE_EXPIRED = "Your JRebel license has expired!";

    protected static final String MSG_NO_VALID_LICENSE = "You do not have a valid license!";

    /**
     * Static, so it is shared by every instance. Copy-on-write lets notification loop over a
     * snapshot while listeners are added or removed on other threads, and addIfAbsent keeps each
     * listener in the list at most once.
     */
    private static final CopyOnWriteArrayList<ActivationFinishedListener> activationFinishedListeners = new CopyOnWriteArrayList<ActivationFinishedListener>();

    /**
     * Used as both the Left message and the LicensingStatus message when activation returns a
     * license whose isValid is false.
     */
    private static final String TXT_INVALID_LICENSE = "Not a valid license";

    /**
     * Fallback message that the finally blocks use when neither the try branch nor the catch
     * branch produced both a result and a status.
     */
    private static final String TXT_INTERNAL_LICENSING_ERROR = "Internal licensing error";

    /**
     * Called once for each activation attempt made through the doActivationAction helpers, after
     * the outcome is known. An exception thrown by a listener is logged and does not stop the
     * remaining listeners.
     */
    public interface ActivationFinishedListener {
        void onActivationFinished(LicensingStatus status);
    }

    /**
     * One kind of activation, passed to the doActivationAction helpers; T is whatever input that
     * activation needs.
     */
    protected interface ActivationAction<T> {
        public Licensing.SDKLicenseInfo activate(T licenseInput) throws Licensing.ActivationException;
    }

    @NotNull
    public static JRebelLicensing getInstance() {
        final LicensingGetter licensingGetter = Watcher.licensingGetter();
        // Fails with IllegalStateException until Watcher has a getter, so callers must not reach
        // licensing before it is set up.
        if (licensingGetter == null) {
            throw new IllegalStateException("Accessing licensing too early");
        }
        return licensingGetter.getLicensing();
    }

    public abstract void goOffline(int offlineDays) throws Licensing.ActivationException;

    public abstract void goOnline() throws Licensing.ActivationException;

    public abstract LicensingStatus reserveSeat() throws Licensing.ActivationException;

    public abstract Either<String, Licensing.SDKLicenseInfo> activateLicenseToken(String licenseToken, String email);

    public abstract Either<String, Licensing.SDKLicenseInfo> activateLicenseTokenWithException(String licenseToken, String email) throws Licensing.ActivationException;

    public abstract Either<String, Licensing.SDKLicenseInfo> activateLicenseFile(File file);

    public abstract LicensingStatus getLicensingStatus();

    public abstract LicensingStatus getActivationStatus();

    /* ---- TRIAL RELATED BEGIN ---- */
    public abstract boolean isTrialRegistrationAvailable();

    public abstract Either<String, Licensing.SDKLicenseInfo> registerTrial(TrialRegistrationFormData formData);

    /**
     * Does nothing unless the form data is valid. A trial is registered only when the current
     * status shows no sign of an earlier activation, and the result is only logged.
     */
    public void autoActivateTrialIfPossible(TrialRegistrationFormData formData) {
        if (!formData.isDataValidForRegistration()) {
            return;
        }
        log.debug("Auto-activation data is available");
        final LicensingStatus status = getLicensingStatus();
        if (!hasUserEverActivated(status)) {
            log.debug("Auto-activation applicable");
            // Copies an existing installation GUID into the form, if the status carries a license,
            // so registration reuses it; otherwise null is set.
            final String oldGuid = status != null && status.license != null ? status.license.getGuid() : null;
            formData.setGuid(oldGuid);
            log.debug("Auto-activating...");
            final Either<String, Licensing.SDKLicenseInfo> result = registerTrial(formData);
            log.debug("Auto-activation " + (result.isRight() && result.getRight().isValid() ? "successful" : "failed"));
        }
    }

    /**
     * Returns true if any one signal holds: a valid license type, a license server connection
     * failure, a still-loading status, or a trial footstep. An undecided footstep check counts as
     * found, so auto-activation is skipped when in doubt.
     */
    public boolean hasUserEverActivated(LicensingStatus status) {
        return status.hasValidLicenseType() ||
                status.isLicenseServerConnectionFailure() ||
                status.isLoading() ||
                isTrialFootstepDetected(true);
    }

    public abstract Boolean isTrialFootstepDetected();

    /**
     * Maps the three-state result of the abstract check to a boolean. A null result, meaning the
     * check could not decide, becomes the given fallback.
     */
    public boolean isTrialFootstepDetected(boolean assumeResultAsTrueOnError) {
        final Boolean tempRes = isTrialFootstepDetected();
        if (tempRes == null) {
            return assumeResultAsTrueOnError;
        } else {
            return tempRes;
        }
    }

    public abstract Calendar getFoundTrialLicenseEndDate();
    /* ---- TRIAL RELATED END ---- */


    public String extractMessage(Licensing.ActivationException ex) {
        return getActivationExceptionFaultString(ex);
    }

    /**
     * Returns 'user information' stuff included in remoting calls header.
     * Exact headers depends on whether license info is available or not.
     *
     * @param licenseInfo Can be null
     */
    public Map<String, String> getAdditionalHeadersForRemotingRequest(@Nullable Licensing.SDKLicenseInfo licenseInfo, @NotNull String ideName) {
        final Map<String, String> ret = new HashMap<String, String>();
        ret.put("x-rebel-rl-ide", ideName);
        if (licenseInfo != null) {
            addRemotingHeadersFromLicense(licenseInfo, ret);
        }
        return ret;
    }

    private void addRemotingHeadersFromLicense(@NotNull Licensing.SDKLicenseInfo licenseInfo, Map<String, String> ret) {
        ret.put("x-rebel-uid", licenseInfo.getUid());
        ret.put("x-rebel-inst-id", licenseInfo.getGuid());
        ret.put("x-rebel-email", licenseInfo.getEMail());
        // Source and type go through String.valueOf, so a null value is sent as the text "null"
        // rather than failing.
        ret.put("x-rebel-rl-source", String.valueOf(licenseInfo.getLicenseSource()));
        ret.put("x-rebel-rl-type", String.valueOf(licenseInfo.getLicenseType()));
        ret.put("x-rebel-rl-name", licenseInfo.getLicenseeName());
        ret.put("x-rebel-rl-org", licenseInfo.getLicenseeOrganization());
        ret.put("x-rebel-rl-orderid", licenseInfo.getOrderId());
        // Validity dates are sent as epoch milliseconds and left out when the license has none.
        if (licenseInfo.getValidFrom() != null) {
            ret.put("x-rebel-rl-validfrom", String.valueOf(licenseInfo.getValidFrom().getTimeInMillis()));
        }
        if (licenseInfo.getValidUntil() != null) {
            ret.put("x-rebel-rl-validuntil", String.valueOf(licenseInfo.getValidUntil().getTimeInMillis()));
        }
    }

    /**
     * Notifies activation finished listeners.
     */
    protected <T> Either<String, Licensing.SDKLicenseInfo> doActivationAction(ActivationAction<T> action, T licenseInput) {
        Either<String, Licensing.SDKLicenseInfo> res = null;
        LicensingStatus status = null;
        try {
            final Licensing.SDKLicenseInfo license = action.activate(licenseInput);
            if (license.isValid()) {
                res = Either.right(license);
                status = new LicensingStatus(license, null);
            } else {
                res = Either.left(TXT_INVALID_LICENSE);
                status = new LicensingStatus(null, TXT_INVALID_LICENSE);
            }
            Watcher.gotSomeLicensingStatus(status);
        } catch (Licensing.ActivationException exc) {
            res = Either.left(getActivationExceptionFaultString(exc));
            status = new LicensingStatus(exc);
            if (Licensing.ActivationException.isManagedLicensePendingException(exc)) {
                Watcher.gotSomeLicensingStatus(status);
            }
        } finally {
            if (res == null || status == null) {
                res = Either.left(TXT_INTERNAL_LICENSING_ERROR);
                status = new LicensingStatus(null, TXT_INTERNAL_LICENSING_ERROR);
            }
            res = fixMessage(res);
            notifyActivationFinishedListeners(status);
        }
        return res;
    }

    /**
     * Notifies activation finished listeners.
     */
    protected <T> Either<String, Licensing.SDKLicenseInfo> doActivationActionWithException(ActivationAction<T> action, T licenseInput)
            throws Licensing.ActivationException {
        Either<String, Licensing.SDKLicenseInfo> res = null;
        LicensingStatus status = null;
        try {
            final Licensing.SDKLicenseInfo license = action.activate(licenseInput);
            if (license.isValid()) {
                res = Either.right(license);
                status = new LicensingStatus(license, null);
            } else {
                res = Either.left(TXT_INVALID_LICENSE);
                status = new LicensingStatus(null, TXT_INVALID_LICENSE);
            }
            Watcher.gotSomeLicensingStatus(status);
        } catch (Licensing.ActivationException exc) {
            status = new LicensingStatus(exc);
            if (Licensing.ActivationException.isManagedLicensePendingException(exc)) {
                Watcher.gotSomeLicensingStatus(status);
            }
            throw exc;
        } finally {
            if (res == null || status == null) {
                res = Either.left(TXT_INTERNAL_LICENSING_ERROR);
                status = new LicensingStatus(null, TXT_INTERNAL_LICENSING_ERROR);
            }
            res = fixMessage(res);
            notifyActivationFinishedListeners(status);
        }
        return res;
    }

    /**
     * Only Left messages are rewritten; Right results and null pass through unchanged.
     */
    private Either<String, Licensing.SDKLicenseInfo> fixMessage(Either<String, Licensing.SDKLicenseInfo> res) {
        if (res == null) {
            return res;
        }
        if (res.isLeft()) {
            return Either.left(removeUnnecessarySuffix(res.getLeft()));
        }
        return res;
    }

    /**
     * Strips the suffix, including its leading space, from the end of the message: "Seat
     * reservation failed. License server connection failed." becomes "Seat reservation failed.". A
     * message equal to the suffix alone is kept, so the result is never emptied this way.
     */
    public static String removeUnnecessarySuffix(String suspectedMsg) {
        final String suffix = " License server connection failed.";
        if (suspectedMsg == null) {
            return null;
        }
        if (suspectedMsg.equals(suffix)) {
            return suspectedMsg;
        }
        if (suspectedMsg.endsWith(suffix)) {
            return suspectedMsg.substring(0, suspectedMsg.length() - suffix.length());
        }
        return suspectedMsg;
    }


    protected static String getActivationExceptionFaultString(Licensing.ActivationException e) {
        // One specific fault code gets a fixed message about an offline seat in place of the
        // server's text.
        if (e.getFaultCode() == 21) {
            return "Cannot reactivate, offline seat in use. Click Work online in JRebel configuration to return offline seat.";
        }

        // the fault string may be a JSON object carrying the message in its "content" field
        String faultString = e.getFaultString();
        String contentExtractedFromJSON = null;
        try {
            // Any exception thrown here is caught below, so input that is not JSON, not an object,
            // or lacks "content", as well as a null fault string, all fall back to the raw fault
            // string.
            JSONObject parsedObject = (JSONObject) JSONValue.parse(faultString);
            contentExtractedFromJSON = parsedObject.get("content").toString();
        } catch (Exception e1) {
            contentExtractedFromJSON = null;
        }
        String res = contentExtractedFromJSON;
        if (res == null) {
            res = faultString;
        }
        return res;
    }

    private void notifyActivationFinishedListeners(LicensingStatus licensingStatus) {
        // Loops over a snapshot of the list, so listeners added or removed during notification do
        // not affect this pass.
        for (final ActivationFinishedListener notified : activationFinishedListeners) {
            try {
                notified.onActivationFinished(licensingStatus);
            } catch (Exception e) {
                log.error(e);
            }
        }
    }

    public static void addActivationFinishedListener(ActivationFinishedListener l) {
        log.info("addActivationFinishedListener " + l);
        activationFinishedListeners.addIfAbsent(l);
    }

    /**
     * Has no effect if the listener was never added.
     */
    public static void removeActivationFinishedListener(ActivationFinishedListener l) {
        log.info("removeActivationFinishedListener " + l);
        activationFinishedListeners.remove(l);
    }
}
