package com.talnolio.javarebel.conf;

import java.io.File;

import org.zeroturnaround.jrebel.client.common.JRebelCommon;

/**
 * Where JRebel keeps its files.
 */
public class RebelFileLayout {

  /** @return the JRebel home folder, holding <code>jrebel.properties</code> and <code>jrebel.prefs</code> */
  public static File getPreferredMetaDataDir() {
    return JRebelCommon.getUserHomeDir();
  }
}
