/*
 * STAND-IN (stubs/) for the JRebel agent runtime: a folder that rebel.xml maps into a class loader.
 */
package org.zeroturnaround.javarebel;

import java.io.File;

public interface RebelSource {

  File getDir();
}
