/*
 * Finds the JRebel jar and reads its license through the JRebel client. The embedded path is the
 * oracle.home system property plus a fixed suffix. getJrebelJar checks that this file exists, and
 * getLicenseInfo opens it with a JRebel client. getConfiguredJrebelJarPath returns either the
 * embedded path or a user-set path from the preferences that getRebelIdePreferences loads. An
 * unknown path comes back as null, while a known but absent jar throws FileNotFoundException.
 */
package com.talnolio.jrebel.config.util;

import com.talnolio.jrebel.config.RebelIdePreferences;
import com.talnolio.jrebel.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Properties;

import oracle.ide.config.Preferences;

import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;

public final class ConfigurationUtil {

  public static final String JREBEL_EXTENSION_ID = "com.talnolio.jrebel";
  private static final String ORACLE_HOME_PROPERTY = "oracle.home";
  /**
   * The suffix is appended directly to oracle.home, so a home of /opt/ide gives
   * /opt/ide/jdev/extensions/jr-ide-jdeveloper/jrebel.jar.
   */
  private static final String JREBEL_JAR_PATH = "/jdev/extensions/jr-ide-jdeveloper/jrebel.jar";

  /**
	 * @return licensing info of the embedded JRebel, or null if its jar path is unknown
	 */
	public static JRebelLicensing getLicenseInfo() throws FileNotFoundException {
		final File jarFile = getJrebelJar();
		if (jarFile == null) {
		  return null;
		}
    final JRebel jrebel = new JRebel(jarFile);
    return jrebel.getLicensing();
	}
	
	public static File getJrebelJar() throws FileNotFoundException {
	  final String jrebelJarPath = getEmbeddedJrebelJarPath();
	  if (jrebelJarPath == null) {
	    return null;
	  }
    final File file = new File(jrebelJarPath);
    // Only reached when a path is known, so callers can tell "no path" (null) from "missing jar"
    // (exception).
    if (!file.exists()) {
      throw new FileNotFoundException("Embedded jrebel.jar file does not exist: " + file.getAbsolutePath());
    }
    return file;
  }

  /**
   * @param rebelProperties config properties
   * @return path of jrebel jar file configured for IDE
   */
  public static String getConfiguredJrebelJarPath(RebelIdePreferences rebelProperties) {
    if (rebelProperties.isUseEmbeddedJrebel()) {
      return getEmbeddedJrebelJarPath();
    } else {
      final String jrebelJarPath = rebelProperties.getJrebelJarPath();
      // A path of only whitespace counts as empty and yields null.
      if (jrebelJarPath.trim().length() == 0) {
        Logger.error("No JRebel jar specified");
        return null;
      }
      return jrebelJarPath;
    }
  }
  
  /**
   * @return path of embedded jrebel.jar file
   */
  public static String getEmbeddedJrebelJarPath() {
    final String oracleHome = System.getProperty(ORACLE_HOME_PROPERTY);
    if ((oracleHome == null) || (oracleHome.trim().length() == 0)) {
      // Every system property is logged at error level to help find why the home is missing, then
      // null is returned.
      Logger.error("'oracle.home' system property not defined");
      final Properties props = System.getProperties();
      for (Object propName: props.keySet()) {
        Logger.error("Property: " + propName + ": " + props.get(propName));
      }
      return null;
    }
    return (oracleHome + JREBEL_JAR_PATH);
  }
	
  /**
   * @return plugin preferences
   */
  public static RebelIdePreferences getRebelIdePreferences() {
    Preferences preferences = Preferences.getPreferences();
    return RebelIdePreferences.getInstance(preferences);
  }

}
