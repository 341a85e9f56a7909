package com.talnolio.jrebel.conf.bus.plugin;

/**
 * Description of a JRebel plugin found in jrebel.jar or in a custom plugin jar.
 */
public interface PluginInfo {

  String getId();

  boolean isEnabledByDefault();
}
