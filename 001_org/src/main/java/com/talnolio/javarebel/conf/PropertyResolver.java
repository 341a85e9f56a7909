package com.talnolio.javarebel.conf;

/**
 * Extension for system properties handling.
 */
public class PropertyResolver extends RebelPropertyResolver {

	@Override
	String getSystemProperty(String key) {
		return System.getProperty(key);
	}

}
