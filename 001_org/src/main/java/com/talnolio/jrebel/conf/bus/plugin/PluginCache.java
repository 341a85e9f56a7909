package com.talnolio.jrebel.conf.bus.plugin;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the plugin infos read from a jrebel.jar for as long as the jar is unchanged.
 */
public class PluginCache {

  private static final Map<String, Collection<PluginInfo>> cache = new HashMap<String, Collection<PluginInfo>>();

  /** @return the plugin infos of the jar, or <code>null</code> if it is not a readable file */
  public static synchronized Collection<PluginInfo> loadAllInfos(File rebelJar) {
    if (!rebelJar.isFile()) {
      return null;
    }
    String key = rebelJar.getAbsolutePath() + "@" + rebelJar.lastModified() + "/" + rebelJar.length();
    Collection<PluginInfo> infos = cache.get(key);
    if (infos == null) {
      infos = PluginUtil.readAllInfos(rebelJar);
      cache.put(key, infos);
    }
    return infos;
  }
}
