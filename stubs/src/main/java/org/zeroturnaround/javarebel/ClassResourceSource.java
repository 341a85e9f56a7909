/*
 * STAND-IN (stubs/) for the JRebel agent runtime: the source of a registered class loader's classes
 * and resources. Type only: the project passes it on and calls none of its members.
 */
package org.zeroturnaround.javarebel;

public interface ClassResourceSource {
}
