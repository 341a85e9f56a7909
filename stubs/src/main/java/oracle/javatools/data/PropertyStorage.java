/*
 * STAND-IN (stubs/): JDeveloper's holder of settings (the IDE preferences, a project).
 */
package oracle.javatools.data;

public interface PropertyStorage {

  HashStructure getProperties();
}
