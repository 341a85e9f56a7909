package org.zeroturnaround.jrebel.client;

import java.io.File;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zeroturnaround.common.Version;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * The JRebel agent jar, described by its manifest: <code>Implementation-Title</code> ("JRebel"),
 * <code>Implementation-Version</code> (e.g. "5.1.4" or "6.0.0-SNAPSHOT") and <code>JRebel-Implementation</code>
 * ("Griffin" for the JRebel 6 core, absent for the legacy core).
 */
public class JRebelJar {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(JRebelJar.class);

  private static final String JREBEL_IMPLEMENTATION = "JRebel-Implementation";

  private static final Pattern VERSION_NUMBERS = Pattern.compile("\\d+\\.\\d+(\\.\\d+)?");

  private final File file;

  private Attributes attributes;

  public JRebelJar(File file) {
    this.file = file;
  }

  public File getFile() {
    return file;
  }

  /** @return "Griffin" for the JRebel 6 core, else null */
  public String getJRebelImplementation() {
    return getAttributes().getValue(JREBEL_IMPLEMENTATION);
  }

  public String getImplementationTitle() {
    return getAttributes().getValue(Attributes.Name.IMPLEMENTATION_TITLE);
  }

  public String getImplementationVersionString() {
    return getAttributes().getValue(Attributes.Name.IMPLEMENTATION_VERSION);
  }

  /** @return the numbers of the implementation version; 0.0.0 if the jar has none */
  public Version getVersion() {
    String versionString = getImplementationVersionString();
    Matcher m = VERSION_NUMBERS.matcher(versionString == null ? "" : versionString);
    return m.lookingAt() ? new Version(m.group()) : new Version(0, 0, 0, null);
  }

  /** @return the version numbers, e.g. "5.1.4" */
  public String getVersionString() {
    return getVersion().toString();
  }

  /** @return the implementation version as the jar states it, with its qualifier, e.g. "6.0.0-SNAPSHOT" */
  public String getFullVersionString() {
    String versionString = getImplementationVersionString();
    return versionString != null ? versionString : getVersionString();
  }

  private synchronized Attributes getAttributes() {
    if (attributes == null) {
      attributes = new Attributes();
      try {
        JarFile jar = new JarFile(file);
        try {
          Manifest manifest = jar.getManifest();
          if (manifest != null) {
            attributes = manifest.getMainAttributes();
          }
        }
        finally {
          jar.close();
        }
      }
      catch (Exception e) {
        log.warn("Could not read the manifest of " + file + ": " + e);
      }
    }
    return attributes;
  }
}
