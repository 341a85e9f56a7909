package com.talnolio.javarebel.conf;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

/**
 * Resolves JRebel settings from <code>jrebel.properties</code> in the JRebel home; a subclass may let
 * another source (such as the system properties) win over the file.
 */
public class RebelPropertyResolver {

  public static final String PROPERTIES_FILE_NAME = "jrebel.properties";

  /** @return the value of another source that wins over the file, or null */
  String getSystemProperty(String key) {
    return null;
  }

  public String getProperty(String key) {
    String value = getSystemProperty(key);
    return value != null ? value : loadProperties().getProperty(key);
  }

  public static File getPropertiesFile() {
    return new File(RebelFileLayout.getPreferredMetaDataDir(), PROPERTIES_FILE_NAME);
  }

  public static boolean canWritePropertyFile() {
    File file = getPropertiesFile();
    if (file.exists()) {
      return file.canWrite();
    }
    File dir = file.getAbsoluteFile().getParentFile();
    dir.mkdirs();
    return dir.isDirectory() && dir.canWrite();
  }

  public static Properties loadProperties() {
    Properties props = new Properties();
    File file = getPropertiesFile();
    if (file.isFile()) {
      InputStream in = null;
      try {
        in = new FileInputStream(file);
        props.load(in);
      }
      catch (Exception e) {
        // an unreadable file holds no settings
      }
      finally {
        IOUtils.closeQuietly(in);
      }
    }
    return props;
  }
}
