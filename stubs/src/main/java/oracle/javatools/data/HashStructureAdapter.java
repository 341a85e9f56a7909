/*
 * STAND-IN (stubs/): JDeveloper's base of typed settings objects kept in a HashStructure.
 */
package oracle.javatools.data;

public abstract class HashStructureAdapter {

  private final HashStructure hash;

  protected HashStructureAdapter(HashStructure hash) {
    this.hash = hash;
  }

  protected HashStructure getHashStructure() {
    return hash;
  }

  protected static HashStructure findOrCreate(PropertyStorage storage, String key) {
    return storage.getProperties().child(key);
  }
}
