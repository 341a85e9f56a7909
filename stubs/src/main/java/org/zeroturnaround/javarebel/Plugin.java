/*
 * STAND-IN (stubs/): the JRebel agent's plugin interface. A plugin jar names its implementing class in
 * the manifest attribute JavaRebel-Plugin; the IDE side only reads its description.
 */
package org.zeroturnaround.javarebel;

public interface Plugin {

  String getId();

  String getName();

  String getDescription();

  String getAuthor();

  String getWebsite();

  String getSupportedVersions();

  String getTestedVersions();
}
