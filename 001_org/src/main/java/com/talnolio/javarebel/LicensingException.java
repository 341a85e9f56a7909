/*
 * Checked exception for licensing failures that also holds shared message texts. The message-only
 * constructor logs the message at info level, while the constructor taking a cause logs nothing.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

/**
 * Exception type used for JRebel licensing related errors.
 */
public final class LicensingException extends Exception {

	static String LICENSE_EXPIRED_MESSAGE = "License expired.";
	static String TRIAL_EXPIRED_MESSAGE = "Trial License expired.";
	private static String LICENSE_REVOKED_MESSAGE = "License revoked.";
	/**
	 * Format pattern with a single %s placeholder, to be filled with the date from which the
	 * license becomes valid.
	 */
	static String VALID_FROM_MESSAGE = "This license becomes valid on %s.";
	private static String LICENSE_SERVER_ONLY_MESSAGE = "This license can only be used with the License Server.";
	private static String JREBEL6_UNSUPPORTED_MESSAGE = "This license is not supported in JRebel 6. Update your license.";
	private static final LicensingLogger LOGGER = LicensingLoggerFactory.getInstance("Licensing");
	private static final long serialVersionUID = 1L;

	public LicensingException(String msg) {
		super(msg);
		LOGGER.info("Licensing exception: " + msg);
	}

	/**
	 * This constructor does not log, unlike the message-only one, so any report of the cause is
	 * left to the caller.
	 */
	public LicensingException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
