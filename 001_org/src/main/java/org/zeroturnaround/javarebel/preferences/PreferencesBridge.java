/*
 * Keeps key to byte-array preferences in a file named jrebel.prefs inside the given directory,
 * with all storage going through FileStore. On construction, a missing or empty file is filled
 * once, inside a store transaction, from the java.util.prefs user node "/jrebel". String values
 * are converted to and from bytes with FileStore.STORE_ENCODING. When writing is disabled, puts,
 * removes, clear and transactions do nothing, but reads still reach the store.
 */
package org.zeroturnaround.javarebel.preferences;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Map;
import java.util.prefs.BackingStoreException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Custom made preferences backed with a file.
 * Its main interface is inspired by {@link java.util.prefs.Preferences}.
 */
class PreferencesBridge implements org.zeroturnaround.javarebel.preferences.Preferences {

  public static final String JREBEL_PREFERENCES_NODE = "/jrebel";

  // could be changed once stored so avoid changing
  public static final String PREF_KEY_AUTHENTICATION_TOKEN = "jr_authentication_token";

  // could be changed once stored so avoid changing
  public static final String PREF_KEY_LEASE_SERVER_SIGNATURE = "lease_signature";

  // could be changed once stored so avoid changing
  public static final String PREF_KEY_SUBSCRIPTION_TOKEN_SIGNATURE = "jr_subscription_token_signature";

  public static final String PREF_KEY_INSTALLATION_GUID = "jr_installation_guid";

  /**
   * Captured once when the class loads, and used only for the file existence and length checks
   * while a security manager is installed.
   */
  private static final AccessControlContext acc = AccessController.getContext();

  /** Class logger */
  private static final Logger log = LoggerFactory.getLogger("Preferences");

  private final FileStore store;

  /**
   * Volatile so that a change made by setWritingEnabled on one thread is seen by writers on other
   * threads.
   */
  private volatile boolean isWritingEnabled = true;

  /**
   * Creates new instance of {@link PreferencesBridge} that is backed with
   * plain file.
   * 
   * @param preferredMetadataDir directory holding the preferences file
   */
  public PreferencesBridge(final File preferredMetadataDir) {
    final File storeFile = new File(preferredMetadataDir + File.separator + "jrebel.prefs");
    store = new FileStore(storeFile);
    // Migration runs only when the file is absent or has zero length, so an existing non-empty
    // file is never overwritten from the legacy node.
    if (!exists(storeFile, acc) || length(storeFile, acc) == 0) {
      log.info("Migrating preferences...");
      try {
        final java.util.prefs.Preferences prefs;
        try {
          // If the legacy node cannot be opened, the constructor returns and the store is left
          // untouched.
          prefs = java.util.prefs.Preferences.userRoot().node(JREBEL_PREFERENCES_NODE);
        } catch (Exception e) {
          // Just leave them there
          log.error("Migration failed!", e);
          return;
        }
        PreferencesOperation migrate = new PreferencesOperation() {
          @Override
          public void execute(Map<String, byte[]> currentMap) {
            try {
              for (String key : prefs.keys()) {
                // These three keys are read with getByteArray, so their bytes are copied as they
                // are. Every other key is read as a string and encoded.
                if (Arrays.asList(PREF_KEY_AUTHENTICATION_TOKEN, PREF_KEY_LEASE_SERVER_SIGNATURE,
                    PREF_KEY_SUBSCRIPTION_TOKEN_SIGNATURE).contains(key)) {
                  currentMap.put(key, prefs.getByteArray(key, new byte[0]));
                } else {
                  currentMap.put(key, toArr(prefs.get(key, null)));
                }
              }
              // Only the installation GUID is removed from the legacy node after copying. The
              // other legacy keys stay there.
              prefs.remove(PREF_KEY_INSTALLATION_GUID);
            } catch (Exception e) {
              log.error("Migration failed!", e);
              return;
            }
            log.info("Preferences migration successful!");
          }
        };
        // try migrate
        store.runTransaction(migrate);
      } catch (Exception e) {
        // Just leave them there
        log.error("Migration failed!", e);
      }
    }
  }

  @Override
  public void put(String key, String value) {
    // A null value is passed on as null bytes rather than encoded.
    if (!isWritingEnabled) return;
    try {
      putBytes(key, value != null ? value.getBytes(FileStore.STORE_ENCODING) : null);
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void putBytes(String key, byte[] value) {
    if (isWritingEnabled) store.put(key, value);
  }

  @Override
  public void remove(String key) {
    if (isWritingEnabled) store.remove(key);
  }

  @Override
  public void setWritingEnabled(boolean isEnabled) {
    this.isWritingEnabled = isEnabled;
  }

  @Override
  public String get(String key) {
    try {
      byte[] bytes = getBytes(key);
      // Decodes with the same encoding used by put, so the put/get round trip of a string is
      // symmetric.
      return bytes != null ? new String(bytes, FileStore.STORE_ENCODING) : null;
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public String get(String key, String defaultValue) {
    String value = get(key);
    // The default is used only when nothing is stored. A stored empty string is returned as is.
    return value == null ? defaultValue : value;
  }

  @Override
  public byte[] getBytes(String key) {
    return store.get(key);
  }

  @Override
  public byte[] getBytes(String key, byte[] defaultValue) {
    byte[] value = getBytes(key);
    return value == null ? defaultValue : value;
  }

  @Override
  public void clear() {
    if (!isWritingEnabled) return;
    // The file store is cleared before the legacy node, so it stays empty even if clearing the
    // legacy node fails afterwards.
    store.clear();
    try {
      java.util.prefs.Preferences prefs = java.util.prefs.Preferences.userRoot().node(JREBEL_PREFERENCES_NODE);
      prefs.clear();
      prefs.flush();
    } catch (BackingStoreException e) {
      throw new RuntimeException(e);
    } catch (Exception e) {
      log.info("Clear failed!", e);
    }
  }

  /**
   * Executes transaction. That is locks {@link FileStore} before passing {@link Map} to transaction
   * and then commits changes back to file and unlocks.
   * 
   * @param transaction
   */
  @Override
  public void run(PreferencesOperation transaction) {
    // While writing is disabled, the transaction's execute is never called at all, so the
    // operation also sees no current values.
    if (isWritingEnabled) store.runTransaction(transaction);
  }

  private static byte[] toArr(String s) throws UnsupportedEncodingException {
    return s == null ? null : s.getBytes(FileStore.STORE_ENCODING);
  }

  private static boolean exists(final File file, AccessControlContext acc) {
    // Privileges are asserted only when a context was captured and a security manager is present.
    // Otherwise the file is queried directly.
    if (acc != null && System.getSecurityManager() != null) {
      return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
        public Boolean run() {
          return file.exists();
        }
      }, acc);
    }
    return file.exists();
  }

  private static long length(final File file, AccessControlContext acc) {
    if (acc != null && System.getSecurityManager() != null) {
      return AccessController.doPrivileged(new PrivilegedAction<Long>() {
        public Long run() {
          return file.length();
        }
      }, acc);
    }
    return file.length();
  }

}
