/*
 * STAND-IN (stubs/): JDeveloper's context of an action (what is selected); the stand-in holds nothing.
 */
package oracle.ide;

public class Context {
}
