package com.talnolio.jrebel.conf.bus.plugin;

import com.talnolio.jrebel.conf.bus.Item;

/**
 * Categories a plugin may name in plugins/plugin.properties.
 */
public class PluginCategory implements Item {

  public static final PluginCategory FRAMEWORK = new PluginCategory("framework");
  public static final PluginCategory CONTAINER = new PluginCategory("container");
  public static final PluginCategory IDE = new PluginCategory("ide");
  public static final PluginCategory OTHER = new PluginCategory("other");

  public static final Item[] ALL = { FRAMEWORK, CONTAINER, IDE, OTHER };

  private final String id;

  private PluginCategory(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }
}
