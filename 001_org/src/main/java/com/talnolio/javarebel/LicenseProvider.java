/*
 * Defines how a UserLicense is obtained and shares the license file name, response field keys and
 * status strings with implementers. It also supplies a file-backed implementation.
 * FileLicenseProvider fixes its File once at construction. On each loadLicense call it logs the
 * absolute path and hands the file to UserLicense.loadInstance, but only if the file exists. A
 * null path, a missing file or any failure while reading all yield null, so callers must treat
 * null as "no license".
 */
package com.talnolio.javarebel;

import com.talnolio.licensing.UserLicense;

import java.io.File;

import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

public interface LicenseProvider {

	String LICENSE_FILE_NAME = "jrebel.lic";

	String STATUS_CODE_KEY = "statusCode";
	String MSG_KEY = "msg";
	String STATUS_MESSAGE_KEY = "statusMessage";

	String ID_KEY = "id";
	String SIGNATURE_KEY = "signature";
	String SERVER_RANDOMNESS_KEY = "serverRandomness";
	String VALID_FROM_KEY = "validFrom";
	String VALID_UNTIL_KEY = "validUntil";
	String COMPANY_KEY = "company";
	String SERVER_VERSION_KEY = "serverVersion";
	String SERVER_PROTOCOL_VERSION_KEY = "serverProtocolVersion";
	String FALLBACK_URL_KEY = "fallbackUrl";
	String ORDER_ID_KEY = "orderId";
	String LICENSE_TYPE_KEY = "licenseType";
	String SERVER_GUID_KEY = "serverGuid";
	String ZERO_IDS_KEY = "zeroIds";

	String STATUS_SUCCESS = "SUCCESS";
	String STATUS_SEATS_EXHAUSTED = "SEATS_EXHAUSTED";
	String STATUS_OFFLINE_LEASES_FORBIDDEN = "OFFLINE_LEASES_FORBIDDEN";
	String STATUS_SIGNATURE_ERROR = "SIGNATURE_ERROR";
	String STATUS_INVALID_CREDENTIALS = "INVALID_CREDENTIALS";
	String STATUS_MISSING_CREDENTIALS = "MISSING_CREDENTIALS";
	String STATUS_EMAIL_REQUIRED = "EMAIL_REQUIRED";
	String STATUS_INVALID_SUBNET = "INVALID_SUBNET";
	String STATUS_OPTIMISTIC_LOCKING = "OPTIMISTIC_LOCKING_EXCEPTION";
	String STATUS_LEASE_EXPIRED = "LEASE_EXPIRED";
	String STATUS_FAILOVER_NOT_CONFIGURED = "FAILOVER_NOT_CONFIGURED";
	String STATUS_FAILOVER_UNALLOWED = "FAILOVER_UNALLOWED";
	String STATUS_INVALID_EMAIL = "INVALID_EMAIL";
	String STATUS_SEAT_RESERVED = "SEAT_RESERVED";
	String STATUS_SEAT_RESERVED_RECENTLY = "SEAT_RESERVED_LESS_THAN_A_HOUR_AGO";
	String STATUS_SEAT_RESERVED_OFFLINE_LEASE = "SEAT_RESERVED_OFFLINE_LEASE_EXISTS";
	String STATUS_EMAILS_MISMATCH = "EMAILS_DONT_MATCH";
	String STATUS_USER_BLOCKED = "REBEL_USER_BLOCKED";
	String STATUS_CLIENT_PENDING = "REBEL_CLIENT_PENDING";
	String STATUS_CLIENT_CONFIRMED = "REBEL_CLIENT_CONFIRMED";
	String STATUS_CLIENT_TIMED_OUT = "REBEL_CLIENT_TIMED_OUT";
	String STATUS_CLIENT_ACTIVATED = "REBEL_CLIENT_ACTIVATED";
	String STATUS_CLIENT_NEW = "REBEL_CLIENT_NEW";
	String STATUS_CONFIRMATION_EMAIL_FAILED = "CONFIRMATION_EMAIL_FAILED";
	String STATUS_CLIENTS_LIMIT_EXCEEDED = "REBEL_CLIENTS_LIMIT_EXCEEDED";

	/**
	 * Implementations return null when no license could be obtained, as FileLicenseProvider does
	 * for a null path, an absent file or a read failure.
	 */
	public UserLicense loadLicense();

	static final class FileLicenseProvider implements LicenseProvider {

		private static final LicensingLogger LOGGER = LicensingLoggerFactory.getInstance("Licensing");

		private final File file;

		public FileLicenseProvider(String fileName) {
			// A null name leaves file null, which makes loadLicense return null without logging
			// anything rather than throwing.
			this.file = fileName != null ? new File(fileName) : null;
		}

		public FileLicenseProvider(File folder, String fileName) {
			// This constructor always creates a File; with java.io.File a null folder resolves the
			// name on its own, while a null name throws NullPointerException here.
			this.file = new File(folder, fileName);
		}

		@Override
		public final UserLicense loadLicense() {
			if (file != null) {
				LOGGER.info("Attempting to load license file from: " + file.getAbsolutePath());
				// Checking existence first lets an absent file give null quietly, while a present
				// but unreadable file is reported as an error in readLicense.
				if (file.exists()) {
					return readLicense(file);
				}
			}
			return null;
		}

		private static UserLicense readLicense(File file) {
			try {
				return UserLicense.loadInstance(file);
			} catch (Throwable e) {
				LOGGER.error("Could not read license from '" + file.getAbsolutePath() + "'", e);
			}
			return null;
		}

	}

}
