package com.talnolio.jrebel.conf.bus.plugin;

import com.talnolio.jrebel.conf.bus.Item;

/**
 * Plugin description filled by {@link PluginUtil} from the plugin class and plugins/plugin.properties.
 */
public class PluginInfoImpl implements PluginInfo {

  private String jarName;
  private String className;
  private String id;
  private String name;
  private String description;
  private String author;
  private String website;
  private String supportedVersions;
  private String testedVersions;
  private boolean enabledByDefault;
  private boolean corePlugin;
  private Item category;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public boolean isEnabledByDefault() {
    return enabledByDefault;
  }

  public void setEnabledByDefault(boolean enabledByDefault) {
    this.enabledByDefault = enabledByDefault;
  }

  public String getJarName() {
    return jarName;
  }

  public void setJarName(String jarName) {
    this.jarName = jarName;
  }

  public void setClassName(String className) {
    this.className = className;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setAuthor(String author) {
    this.author = author;
  }

  public void setWebsite(String website) {
    this.website = website;
  }

  public void setSupportedVersions(String supportedVersions) {
    this.supportedVersions = supportedVersions;
  }

  public void setTestedVersions(String testedVersions) {
    this.testedVersions = testedVersions;
  }

  public void setCorePlugin(boolean corePlugin) {
    this.corePlugin = corePlugin;
  }

  public void setCategory(Item category) {
    this.category = category;
  }

  @Override
  public String toString() {
    return "PluginInfo[" + id + ", " + name + ", jar=" + jarName + ", class=" + className + ", enabledByDefault=" + enabledByDefault
        + ", core=" + corePlugin + ", category=" + (category == null ? null : category.getId()) + "]";
  }
}
