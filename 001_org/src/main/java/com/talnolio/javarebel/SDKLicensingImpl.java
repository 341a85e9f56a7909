package com.talnolio.javarebel;

import com.talnolio.javarebel.conf.RebelFileLayout;
import com.talnolio.javarebel.conf.RebelPropertyResolver;
import com.talnolio.licensing.LicenseServerTokenType;
import com.talnolio.licensing.UserLicense;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.zeroturnaround.javarebel.LicenceType;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;
import org.zeroturnaround.javarebel.SDKLicenseInfoImpl;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;

/**
 * Implementation of JRebel SDK interface.
 */
public class SDKLicensingImpl implements Licensing {

	private static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing");

	private static final int KEY_LENGTH = 100;

	public static void init() {
	}

	@Override
	public SDKLicenseInfo getCurrentLicense() throws ActivationException {
		LOG.info("=== Event: getCurrentLicense");
		License licenseInfo = findAndValidateLicenseFromSource(new LicenseSourceChain(true, null));
		if (licenseInfo.getError() != null) {
			LOG.trace("info contains error: " + licenseInfo.getError());
			LOG.trace("error's cause: " + licenseInfo.getError().getCause());
			ActivationException ex = findActivationException(licenseInfo.getError());
			LOG.trace("activationexception: " + ex);
			if (ActivationException.isManagedLicensePendingException(ex)) {
				throw ex;
			}
		}
		if (!licenseInfo.isValid()) {
            if (licenseInfo.isExpired()) {
                throw new ExpiredLicenseException(translateLicenseInfo(licenseInfo));
            }
        }
		LOG.trace("translating info" + licenseInfo);
		return translateLicenseInfo(licenseInfo);
	}

	@Override
	public SDKLicenseInfo activateFromKey(String key, String email) throws ActivationException {
		checkPropertyFileWritable();
		return activateFromKeyOrUrl(key, email);
	}

	private SDKLicenseInfo activateFromKeyOrUrl(String key, String email) throws ActivationException {
		LicenseServerClient.resetState();
		ensureNotBlocked();
		final String cleanKey = key.replaceAll("\\r|\\n| ", ""); // 0d, 0a => \r\n, 20 => space
		if (cleanKey.startsWith("http://") || cleanKey.startsWith("https://")) {
			return activateFromServer(cleanKey, email);
		} else {
			byte[] bytes = Base64.decodeBase64(cleanKey.getBytes());
			String assciiBytes; try {
				assciiBytes = new String(bytes, "US-ASCII");
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
			if (assciiBytes.contains(UserLicense.class.getName())) {
				return activateFromLicenseBytes(bytes);
			} else if (bytes.length == KEY_LENGTH) {
				return activateFromBytes(bytes);
			} else {
				throw new ActivationException(7, null);
			}
		}
	}

	private static SDKLicenseInfo activateFromServer(String licenseServerUrl, String updloaderEmail) throws ActivationException {
		String email = LicenseServerSettings.getEmail();
		boolean emailChanged = (email != null && email.length() != 0 && updloaderEmail != null) && (!updloaderEmail.equals(email));
		String temporaryNewGuid = null;
		if (emailChanged) {
			temporaryNewGuid = ByteUtils.randomString();
		}
		LicenseServerSettings.setUrl(licenseServerUrl);
		boolean wasOverriden = false;
		if (emailChanged) {
			wasOverriden = true;
			String currentLicense = LicenseStore.getLicenseServerLicenseType(); 
			if (currentLicense != null && currentLicense.equals(LicenseServerTokenType.LS_MANAGED.getValue().toString())) {
				pingLicenseServer();
				LOG.debug("Detected change in License Server activation email - new temporary GUID generated: " + temporaryNewGuid);
				InstallationInfo.setOverrideGuid(temporaryNewGuid);
			} else {
				wasOverriden  = false;
				InstallationInfo.setOverrideGuid(null);
			}
		}
		LicenseServerSettings.setEmail(updloaderEmail);
		LicenseServerLicensing server = new LicenseServerLicensing(false, false);
		// when the new GUID is saved, the override is kept instead of being cleared in the finally block
		boolean guidSaved = false;
		try {
			License licenseInfo = findAndValidateLicenseFromSource(server);
			if (licenseInfo.isValid()) {
				saveLicenseServerToken(licenseServerUrl, updloaderEmail);
				setPreferredLicense(1);
				if (wasOverriden) {
					LOG.info("Detected change in License Server activation email - new GUID saved:" + temporaryNewGuid);
					LicenseStore.setInstallationGuid(temporaryNewGuid);
					guidSaved = true;
				} 
			} else {
				LicenseServerSettings.setUrl(null);
				LicenseServerSettings.setEmail(null);
				LOG.trace("found licenseInfo, but it is not valid. error: " + licenseInfo.getError());
				ActivationException ex = findActivationException(licenseInfo.getError());
				LOG.trace("first cause of type ActivationException" + ex);
				if (ex != null) {
					throw ex;
				} else {
					LOG.trace("throwing translated ActivationException");
					throw new ActivationException(translateLicenseInfo(licenseInfo));
				}
			}
			return translateLicenseInfo(licenseInfo);
		} catch (Exception ex) {
			LicenseServerSettings.setUrl(null);
			LicenseServerSettings.setEmail(null);
			if (ex instanceof ActivationException) {
				ActivationException aex = (ActivationException)ex;
				if (ActivationException.isManagedLicensePendingException(aex)) {
					setPreferredLicense(1);
					saveLicenseServerToken(licenseServerUrl, updloaderEmail);
					throw aex;
				} else if (ActivationException.isWithinPreviousActivationLimit(aex)) {
					throw aex;
				}
			}
			throw new ActivationException(5, ex, server.getErrorMessage());
		} finally {
			if (!guidSaved) {
				InstallationInfo.setOverrideGuid(null);
			}
		}
	}

	private static void pingLicenseServer() throws ActivationException {
		try {
			LicenseServerClient.getServerLicensing().pingServer();
		} catch (LicensingException ex) {
			LOG.trace("Got exception with message '{}' when pinging for current LS license status", ex.getMessage());
			if (ex.getMessage().contains(Messages.get("REBEL_USER_BLOCKED"))) {
				throw new ActivationException(23, null, Messages.get("REBEL_USER_BLOCKED"));
			}
		}
	}

	private static ActivationException findActivationException(Throwable ex) {
		while (ex != null) {
			if (ex instanceof ActivationException) {
				return (ActivationException)ex;
			} else {
				ex = ex.getCause();
			}
		}
		return null;
	}

	private static void saveLicenseServerToken(String licenseServerUrl, String updloaderEmail) throws ActivationException {
		LOG.trace("saving LS token and email");
		LicenseFileWriter.addProperty("rebel.license.url", licenseServerUrl);
		if (updloaderEmail == null) {
			LicenseFileWriter.removeProperty("rebel.license.email");
		} else {
			LicenseFileWriter.addProperty("rebel.license.email", updloaderEmail);
		}
	}

	private static SDKLicenseInfo activateFromLicenseBytes(byte[] bytes) throws ActivationException {
		File tmpLicenseFile = LicenseFileWriter.createTempLicenseFile(bytes);
		LicenseFileLicensing fileLicensing = new LicenseFileLicensing(tmpLicenseFile.getAbsolutePath());
		License licenseInfo = findAndValidateLicenseFromSource(fileLicensing);
		tmpLicenseFile.delete();
		if (licenseInfo.isValid()) {
			File licenseFile = LicenseFileWriter.createLicenseFile(bytes);
			setPreferredLicense(0);
			LicenseFileWriter.addProperty("rebel.license", licenseFile.getAbsolutePath());
			LicenseStore.setActivationTimestamp(formatUtc(new Date()));
			return translateLicenseInfo(licenseInfo);
		} else if (licenseInfo.isTrialExpired() && "Trial License expired.".equals(licenseInfo.getError().getMessage())) {
			SDKLicenseInfo info = translateLicenseInfo(licenseInfo);
			throw new ActivationException(18, null, info.getErrorMessage(), info);
		} else {
			throw new ActivationException(translateLicenseInfo(licenseInfo));
		}
	}

	private static String formatUtc(Date date) {
		TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
	    DateFormat utcFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	    utcFormatter.setTimeZone(utcTimeZone);
	    return utcFormatter.format(date);
	}

	private static SDKLicenseInfo activateFromBytes(byte[] bytes) throws ActivationException {
		SubscriptionToken subscriptionToken = TokenParser.parse(bytes);
		if (subscriptionToken == null) {
			throw new ActivationException(8, null);
		} else if (subscriptionToken.isInvalidAuthenticationToken()) {
			throw new ActivationException(7, null);
		} else if (subscriptionToken.isLimitExceeded()) {
			throw new ActivationException(10, null);
		}
		License licenseInfo = findAndValidateLicenseFromSource(new RawLicenseSource(subscriptionToken));
		if (licenseInfo.isValid()) {
			LicenseStore.setAuthenticationToken(bytes);
			setPreferredLicense(2);
			return translateLicenseInfo(licenseInfo);
		} else {
			throw new ActivationException(translateLicenseInfo(licenseInfo));
		}

	}

	private static void setPreferredLicense(int source) throws ActivationException {
		LicenseFileWriter.addProperty("rebel.preferred.license", String.valueOf(source));
	}

	static final class RawLicenseSource implements LicenseSource {

		private final SubscriptionToken authenticationToken;

		public RawLicenseSource(SubscriptionToken authenticationToken) {
			this.authenticationToken = authenticationToken;
		}

		@Override
		public final License getLicense() throws LicensingException {
		    return LicenseInfoFactory.createMyJRebelLicenseInfo(authenticationToken);
		}

	}

	private static SDKLicenseInfo loadLicenseFile(File licenseFile) throws ActivationException, ExpiredLicenseException {
		if (!licenseFile.exists()) {
			throw new ActivationException(11, null);
		}
		LicenseSource src = new LicenseFileLicensing(licenseFile.getAbsolutePath());
		License info = findAndValidateLicenseFromSource(src);
		SDKLicenseInfo retInfo = translateLicenseInfo(info);
		if (info.isValid()) {
			return retInfo;
		} else if (info.isExpired()) {
			throw new ExpiredLicenseException(retInfo);
		} else {
			throw new ActivationException(retInfo);
		}
	}

	@Override
	public SDKLicenseInfo activateFromFile(File licenseFile) throws ActivationException {
		checkPropertyFileWritable();
		LicenseServerClient.resetState();
		ensureNotBlocked();
		File file = licenseFile;
		SDKLicenseInfo info = loadLicenseFile(file);
		LicenseFileWriter.addProperty("rebel.license", licenseFile.getAbsolutePath());
		setPreferredLicense(0);
		return info;
	}

	private static void ensureNotBlocked() throws ActivationException {
		if (LicenseServerClient.isBlocked()) throw new ActivationException(21, null);
	}

	@Override
	public void goOnline() throws ActivationException {
		LOG.info("=== Event: goOnline");
		LicenseServerClient.getServerLicensing().goOnline();
	}

	@Override
	public void goOffline(int minutes) throws ActivationException {
		LOG.info("=== Event: goOffline");
		LicenseServerClient.getServerLicensing().goOffline(minutes);
	}

	@Override
	public SDKLicenseInfo reserveSeat() throws ActivationException {
		LOG.info("=== Event: reserveSeat");
		License info = LicenseServerClient.getServerLicensing().reserveSeat();
		return translateLicenseInfo(info);
	}

	@Override
	public void getPendingStatus() throws ActivationException {
		LOG.info("=== Event: getPendingStatus");
		LicenseServerClient.getServerLicensing().getPendingStatus();
	}

	@Override
	public void getTrialEnd() throws ActivationException {
		Calendar cal;
		try {
			cal = EvaluationPeriod.getEndDate();
		} catch (Exception ex) {
			cal = null;
		}
		if (cal == null) {
			throw new ActivationException(11, null);
		} else {
			throw new ActivationException(19, null, Long.toHexString(cal.getTimeInMillis()));
		}
	}

	@Override
	public void wasEvalHere() throws ActivationException {
		if (LicenseStore.getEvaluationData() != null) {
			throw new ActivationException(19, null);
		}
	}

	public static final BouncyCastleProvider BCP = AccessController.doPrivileged(new PrivilegedAction<BouncyCastleProvider>() {

		private static BouncyCastleProvider createProvider() {
			return new BouncyCastleProvider();
		}

		@Override
		public final BouncyCastleProvider run() {
			return new BouncyCastleProvider();
		}

	});

	private static int licenseTypeCode(LicenceType type) {
		switch (type) {
		case EVALUATION:
			return 129;
		case PERSONAL:
			return 130;
		case BASE:
			return 131;
		case ENTERPRISE:
			return 132;
		case FLOATING:
			return 133;
		case DEDICATED:
			return 134;
		case FULL:
			return 135;
		case MANAGED:
			return 136;
		case UNLICENSED:
		default:
			return 128;
		}
	}

	public static SDKLicenseInfoImpl translateLicenseInfo(License info) {
		SDKLicenseInfoImpl.Builder builder = new SDKLicenseInfoImpl.Builder()
				.errorMessage(info.getError() != null ? info.getError().getMessage() : "")
				.licenseType(licenseTypeCode(info.getLicenceType()))
				.typeAsString(info.getLicenceType().name())
				.guid(info.getLicenceType() == LicenceType.UNLICENSED ? null : InstallationInfo.getInstallationGuid())
				.sourceAsString(info.getSourceName())
				.uid(info.getUid())
				.valid(info.isValid())
				.validFrom(info.getValidFrom())
				.validUntil(info.getValidUntil());
		if (info.getSourceType() != null) {
			switch (info.getSourceType()) {
			case MYJREBEL:
				MyJRebelLicenseInfo myJrInfo = (MyJRebelLicenseInfo)info;
				Calendar calendar = Calendar.getInstance();
				Long end = myJrInfo.getAccount().getProductEndTime();
				if (end == null) {
					end = myJrInfo.getAccount().getExpirationTime();
				}
				if (end == null) {
					end = Long.MAX_VALUE;
				}
				calendar.setTimeInMillis(end);
				builder
					.myJRebelAuthenticationCode(ByteUtils.toBase64String(LicenseStore.getAuthenticationToken()))
					.additionalInfo(myJrInfo.getAdditionalInfo())
					.licenseeName(myJrInfo.getAccount().getCustomerFullName())
					.licenseSource(1)
					.licenseLocation(String.format("https://%s:%d/", LicenseServerSettings.getHost(), LicenseServerSettings.getPort()))
					.validUntil(calendar);
				break;
			case LICENSE_FILE:
				LicenseFileInfo details = (LicenseFileInfo)info;
				builder
					.additionalInfo(details.getComment())
					.areSeatsUnlimited(details.getSeats().isUnlimited())
					.licenseeName(StringUtils.isEmpty(details.getName()) ? details.getOrganization() : details.getName())
					.firstName(details.getLicensee())
					.lastName(details.getProduct())
					.licenseeOrganization(details.getOrganization())
					.licenseFile(details.getLicenseFile())
					.licenseLocation(details.getLicenseFile().toURI())
					.licenseSource(info.getLicenceType() == LicenceType.EVALUATION ? 5 : 4)
					.email(details.getEmail())
					.numberOfSeats(details.getSeats().getCount() != null ? details.getSeats().getCount() : 0)
					.orderId(details.getOrderId())
					.zeroIds(details.getZeroId() == null ? null : Collections.singletonList(details.getZeroId()))
					.activationTimestamp(LicenseStore.getActivationTimestamp());
				break;
			case LICENSE_SERVER:
				Preferences pref = PreferencesFactory.getInstance(RebelFileLayout.getPreferredMetaDataDir());
				String url = LicenseServerSettings.getUrl();
				LicenseServerInfo serverInfo = (LicenseServerInfo)info;
				builder
					.licenseeName(serverInfo.getFallbackUrl())
					.licenseeOrganization(serverInfo.getFallbackUrl())
					.licenseLocation(stripTrailingSlashes(url))
					.licenseSource(3)
					.email(LicenseServerSettings.getEmail())
					.lsTokenType(serverInfo.getSeats())
					.offlineLease(serverInfo.isOffline())
					.licenseServerVersion(pref.get("license-server-version"))
					.licenseServerGuid(pref.get("license-server-guid"))
					.zeroIds(pref.get("license-server-zero-ids") == null ? null : Arrays.asList(pref.get("license-server-zero-ids").split(",")))
					.orderId(serverInfo.getOrderId());
				break;
			case REMOTING:
				RemoteLicenseInfo remotingLicense = (RemoteLicenseInfo)info;
				builder
					.email(remotingLicense.getSeats())
					.guid(InstallationInfo.getInstallationGuid())
					.ide(remotingLicense.getIde())
					.licenseeName(remotingLicense.getEmail())
					.licenseeOrganization(remotingLicense.getServerGuid())
					.licenseSource(remotingLicense.getOriginalSourceID())
					.licenseSourceRemoting(true)
					.licenseType(licenseTypeCode(remotingLicense.getOriginalType()))
					.typeAsString(remotingLicense.getOriginalType().name());
				break;
			default:
				LOG.info("Weird license source: {}", info.getSourceType());
			}
		}
		return builder.build();
	}

	private static String stripTrailingSlashes(String url) {
		while (url.endsWith("/"))
			url = url.substring(0, url.length() - 1);
		int lastIndex = url.lastIndexOf('/');
		if (lastIndex >= 0)
			url = url.substring(0, lastIndex);
		return url;
	}

	private static void checkPropertyFileWritable() throws ActivationException {
		if (!RebelPropertyResolver.canWritePropertyFile()) {
			LOG.errorEcho(RebelPropertyResolver.getPropertiesFile().getAbsolutePath() + " is not writable. Activation failed.");
			throw new ActivationException(4, null);
		}
	}

	public static License findAndValidateLicenseFromSource(LicenseSource source) {
		License info = License.empty();
		try {
			// Get license from source.
			info = source.getLicense();
			if (info == null) {
				info = License.empty();
				throw new LicensingException("No valid license found.");
			}
			// Check and validate the license info.
			new LicenseValidator().check(info);
			info.validate();
		} catch (LicensingException ex) {
			info.setError(ex);
		}
		return info;
	}

}
