/*
 * STAND-IN (stubs/): JDeveloper's context of a settings page: the settings it edits.
 */
package oracle.ide.panels;

import oracle.javatools.data.PropertyStorage;

public class TraversableContext {

  private final PropertyStorage storage;

  public TraversableContext(PropertyStorage storage) {
    this.storage = storage;
  }

  public PropertyStorage getPropertyStorage() {
    return storage;
  }
}
