package com.talnolio.config.gui.activation;

import java.io.File;

import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.licensing.LicensingGetter;

public final class JRebelClient extends JRebel implements LicensingGetter {

	public JRebelClient(File file) {
		super(file);
		if (!hasActivationAPI())
			throw new IllegalArgumentException("There is not any Activation API in the client JAR");
	}
}
