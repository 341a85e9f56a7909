package com.talnolio.config.gui.activation;

import com.talnolio.config.Config;
import com.talnolio.jrebel.ide.common.CoreType;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.ide.common.utils.SystemUtils;

public class StandaloneJRebelClientAdapter extends JRebelClientAdapter {

	static {
		try {
			File jar = new File(Config.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			if (!jar.isDirectory())
				jar = jar.getParentFile();
			File logFile = new File(jar, "jrebel-config.log");
			if (!logFile.exists()) {
				logFile.createNewFile();
			}
			Log.standaloneInit(logFile, Log.LogLevel.DEBUG);
			Log.getInstance(StandaloneJRebelClientAdapter.class).info("\n\nStarting session: {}", new Date());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static synchronized void init() {
 		if (instance == null) {
			instance = new StandaloneJRebelClientAdapter();
		} 
	}

	@Override
	public void asyncSaveConfiguration(final JRebelConfiguration configuration) {
	}

	@Override
	public Log getLogger(final Class<?> klass) {
		return Log.getInstance(klass);
	}

	@Override
	public JRebelClientSettings getClientSettings() {
		return new JRebelClientSettings() {
			@Override
			public CoreType getCoreType() {
				return Config.jrebelClient.isGriffin() ? CoreType.JREBEL6 : CoreType.LEGACY;
			}

			@Override
			public String getCoreVersion() {
				return Config.jrebelClient.getVersionString();
			}

			@Override
			public String getProperty(String name) {
				if ("rebel.env.ide".equals(name)) {
					return "standalone";
				} else if ("rebel.version".equals(name)){
					return Config.jrebelClient.getVersionString();
				}

				return super.getProperty(name);
			}
		};
	}

	@Override
	public Boolean hasTrialFootstep() {
		JRebelClient jrClient = Config.jrebelClient;
		if (jrClient == null) {
			return null;
		}

		try {
			return jrClient.getLicensing().isTrialFootstepDetected();
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	@Override
	public Calendar getTrialUntil() {
		JRebelClient jrClient = Config.jrebelClient;
		if (jrClient == null) {
			return null;
		}

		try {
			return jrClient.getLicensing().getFoundTrialLicenseEndDate();
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	@Override
	public boolean openUrlInExternalBrowser(final String urlString) {
		try {
			SystemUtils.browseLink(urlString);
			return true;
		} catch (IOException e) {
			// The browser could not be opened.
		}
		return false;
	}

}
