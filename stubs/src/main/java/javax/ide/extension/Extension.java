/*
 * STAND-IN (stubs/): the JSR-198 (javax.ide) extension as JDeveloper loads it from extension.xml; only its version.
 */
package javax.ide.extension;

public class Extension {

  private final String version;

  public Extension(String version) {
    this.version = version;
  }

  public String getVersion() {
    return version;
  }
}
