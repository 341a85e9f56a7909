package com.talnolio.javarebel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import com.talnolio.javarebel.conf.RebelFileLayout;
import com.talnolio.javarebel.conf.RebelPropertyResolver;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.zeroturnaround.javarebel.Licensing.ActivationException;

/**
 * Writes the licensing settings into <code>jrebel.properties</code> and licence files into the JRebel home.
 */
public final class LicenseFileWriter {

  public static synchronized void addProperty(String key, String value) throws ActivationException {
    Properties props = load();
    props.setProperty(key, value);
    store(props);
  }

  public static synchronized void removeProperty(String key) throws ActivationException {
    Properties props = load();
    if (props.remove(key) != null) {
      store(props);
    }
  }

  public static File createTempLicenseFile(byte[] bytes) throws ActivationException {
    try {
      File file = File.createTempFile("jrebel", ".lic");
      FileUtils.writeByteArrayToFile(file, bytes);
      return file;
    }
    catch (IOException e) {
      throw new ActivationException(11, e);
    }
  }

  public static File createLicenseFile(byte[] bytes) throws ActivationException {
    File file = new File(RebelFileLayout.getPreferredMetaDataDir(), LicenseProvider.LICENSE_FILE_NAME);
    try {
      FileUtils.writeByteArrayToFile(file, bytes);
      return file;
    }
    catch (IOException e) {
      throw new ActivationException(4, e);
    }
  }

  private static Properties load() {
    return RebelPropertyResolver.loadProperties();
  }

  private static void store(Properties props) throws ActivationException {
    File file = RebelPropertyResolver.getPropertiesFile();
    OutputStream out = null;
    try {
      file.getAbsoluteFile().getParentFile().mkdirs();
      out = new FileOutputStream(file);
      props.store(out, null);
    }
    catch (IOException e) {
      throw new ActivationException(4, e);
    }
    finally {
      IOUtils.closeQuietly(out);
    }
  }
}
