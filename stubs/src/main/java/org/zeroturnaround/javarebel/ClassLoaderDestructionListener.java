/*
 * STAND-IN (stubs/) for the JRebel agent runtime: told when a class loader it was registered for is
 * destroyed (see IntegrationStandIn.destroyClassLoader).
 */
package org.zeroturnaround.javarebel;

public interface ClassLoaderDestructionListener {

  void onDestroy(ClassLoader cl);
}
