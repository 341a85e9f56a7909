/*
 * STAND-IN (stubs/) for the JRebel agent runtime: the helper that scans a package of a class loader's
 * rebel.xml folders. Type only (Integration.getScanHelper returns it; the project calls none of its
 * members). It is here, not in 001_org, because the Integration stand-in names it.
 */
package org.zeroturnaround.javarebel.support;

public interface ScanHelper {
}
