/*
 * STAND-IN (stubs/) for the JRebel agent runtime: a class-path resource, as the agent sees it.
 */
package org.zeroturnaround.javarebel;

public interface Resource {

  long lastModified();

  /** @return the content, or null when it cannot be read */
  byte[] getBytes();
}
