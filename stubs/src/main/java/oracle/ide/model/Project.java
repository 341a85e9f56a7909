/*
 * STAND-IN (stubs/): JDeveloper's project, here a folder in JDeveloper's default layout: sources in src/, classes in
 * classes/, web content in public_html/ (if present). Its settings are kept in memory.
 */
package oracle.ide.model;

import java.io.File;
import java.util.Properties;

import oracle.javatools.data.HashStructure;
import oracle.javatools.data.PropertyStorage;

public class Project implements PropertyStorage {

  private final File folder;
  private final Properties values = new Properties();

  public Project(File folder) {
    this.folder = folder.getAbsoluteFile();
  }

  public String getShortLabel() {
    return folder.getName();
  }

  public File getSourceDirectory() {
    return new File(folder, "src");
  }

  public File getOutputDirectory() {
    return new File(folder, "classes");
  }

  /** @return the web root, or null if the project has none */
  public File getWebRoot() {
    File webRoot = new File(folder, "public_html");
    return webRoot.isDirectory() ? webRoot : null;
  }

  @Override
  public HashStructure getProperties() {
    return new HashStructure(values, "");
  }
}
