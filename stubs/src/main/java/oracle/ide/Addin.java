/*
 * STAND-IN (stubs/): JDeveloper's add-in interface. The stand-in host (Ide.main) creates each add-in named in
 * META-INF/extension.xml and calls initialize() once at start-up.
 */
package oracle.ide;

public interface Addin {

  void initialize();
}
