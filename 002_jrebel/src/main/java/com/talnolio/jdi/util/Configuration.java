package com.talnolio.jdi.util;

/**
 * What the IDE tells the debugger wrapper ({@link com.talnolio.jdi.JRWrapper}). The IDE's plug-in sets
 * its own subclass once, before the first virtual machine is launched.
 */
public abstract class Configuration {

  private static volatile Configuration instance;

  public static void setInstance(Configuration configuration) {
    instance = configuration;
  }

  public static Configuration getInstance() {
    return instance;
  }

  /** @return true while step requests must leave JRebel's own classes out */
  public abstract boolean preventSteppingToRebelCode();
}
