/*
 * Warns the user with a balloon when the embedded JRebel reports an invalid license. An unknown
 * jar path ends the check silently, and a missing jar file is only logged. Any runtime failure is
 * logged and rethrown.
 */
package com.talnolio.jrebel.licensing;

import com.talnolio.jrebel.config.util.ConfigurationUtil;
import com.talnolio.jrebel.config.util.UiHelper;
import com.talnolio.jrebel.util.Logger;
import com.talnolio.jrebel.util.MsgProvider;

import java.io.FileNotFoundException;

import oracle.javatools.icons.OracleIcons;

import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;

/**
 * Checks the JRebel license.
 */
public class LicenseChecker {

	/**
	 * Shows a balloon to user if the JRebel license is not valid
	 */
	public void checkLicense() {
		try {
			final JRebelLicensing licenseInfo = ConfigurationUtil.getLicenseInfo();
			if (licenseInfo == null) {
			  // embedded jrebel.jar path not available
        return;
			}
			final LicensingStatus licenseStatus = licenseInfo.getLicensingStatus();
			if (!licenseStatus.isValid()) {
			  // show baloon
			  UiHelper.showBalloon("ballon.no.valid.license.header", 
			                      MsgProvider.getMsg("ballon.no.valid.license.text"),
			                      OracleIcons.getIcon("exception.png"));
			}
		} catch (FileNotFoundException e) {
		  Logger.error(e.getMessage(), e);
		} catch (RuntimeException e) {
		  Logger.error("Could not check JRebel licensing status", e);
		  // Rethrown after logging so the caller still sees the failure, unlike the missing-jar
		  // case.
		  throw e;
		}
	}
	
	
}
