/*
 * STAND-IN (stubs/): JDeveloper's registry of loaded extensions: the stand-in host registers each extension.xml it reads.
 */
package oracle.ide;

import java.util.HashMap;
import java.util.Map;

import javax.ide.extension.Extension;

public class ExtensionRegistry {

  private static final ExtensionRegistry REGISTRY = new ExtensionRegistry();

  private final Map<String, Extension> extensions = new HashMap<>();

  public static ExtensionRegistry getExtensionRegistry() {
    return REGISTRY;
  }

  /** @return the extension of that id, or null if none is loaded */
  public Extension findExtension(String id) {
    return extensions.get(id);
  }

  void add(String id, Extension extension) {
    extensions.put(id, extension);
  }
}
