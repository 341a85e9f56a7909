package com.talnolio.jrebel.ide.common;

/**
 * The running IDE plugin, set once at start-up; gives access to the IDE's own settings store.
 */
public abstract class IdeInstance {

  private static volatile IdeInstance instance;

  public static void setInstance(IdeInstance ideInstance) {
    instance = ideInstance;
  }

  public static IdeInstance getInstance() {
    return instance;
  }

  /** @return the IDE's settings store of this plugin */
  public abstract Storage storage();

  public interface Storage {

    /** @return the stored value, or <code>null</code> if there is none */
    String getString(String key);

    void setString(String key, String value);
  }
}
