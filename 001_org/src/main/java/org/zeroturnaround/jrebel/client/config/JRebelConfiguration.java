/*
 * Keeps one JRebel configuration per profile, backed by a properties file in the user home
 * directory named after the profile. getProfile loads the cached instance on first use.
 * loadFromFile reads the file, and propsUpdated then splits its entries among typed options,
 * custom plugins, plugin enablement flags and leftover custom properties. Changes to listed
 * options, custom properties or plugin flags call scheduleSave, which hands the instance to the
 * client adapter for an asynchronous save. save runs a three-way merge of the file's current
 * content, the in-memory state and the file content last seen, so edits made on disk in the
 * meantime are kept.
 */
package org.zeroturnaround.jrebel.client.config;

import com.talnolio.jrebel.conf.bus.plugin.PluginInfo;
import com.talnolio.jrebel.conf.bus.plugin.PluginUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.zeroturnaround.common.options.ComputedOption;
import org.zeroturnaround.common.options.IOption;
import org.zeroturnaround.common.options.IValueChangedListener;
import org.zeroturnaround.common.options.InvertedBooleanOption;
import org.zeroturnaround.common.options.Option;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Represents jrebel.properties -- configuration of JRebel
 */
public class JRebelConfiguration {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(JRebelConfiguration.class);

  public static final String REBEL_PROPERTIES = "rebel.properties";
  private static final String REBEL_PROPERTIES_VERSION = "rebel.properties.version";

  private static final String DEFAULT_PROFILE_KEY = "jrebel";

  /**
   * Static cache of profiles by name, read and loaded under the class lock held by getProfile;
   * only the default key is registered here.
   */
  private static final Map<String, JRebelConfiguration> profiles = new HashMap<String, JRebelConfiguration>();
  static {
    // Created eagerly but not loaded; reading the file waits until the first getProfile call.
    profiles.put(DEFAULT_PROFILE_KEY, new JRebelConfiguration(DEFAULT_PROFILE_KEY));
  }

  /**
   * Keys read from the file that never become custom properties.
   */
  private static final Set<String> HIDDEN_PROPERTIES = new HashSet<String>();
  static {
    // The version key is written by myProps on every save, so it must stay out of the custom
    // property list.
    HIDDEN_PROPERTIES.add(REBEL_PROPERTIES_VERSION);
  }

  public static final String CUSTOM_PROP_REBEL_NOTIFICATION_URL = "rebel.notification.url";

  /**
   * Set once the file has been loaded, by getProfile or reinit.
   */
  private boolean initialized = false;

  private final String profileName;

  /**
   * Only when this is set does propsUpdated read plugin ids from the jar and fill
   * pluginEnablement.
   */
  private File jrebelJarFile; // nullable

  /**
   * True while loadFromFile runs, so listeners fired by loading values do not queue a save of
   * half-loaded state.
   */
  private volatile boolean loading = false;

  private volatile boolean disableScheduleSave = false;

  /**
   * Holds only explicit overrides; an id without an entry falls back to the plugin's own default.
   */
  private final Map<String, Boolean> pluginEnablement = new HashMap<String, Boolean>();

  private final List<CustomPlugin> customPlugins = new ArrayList<CustomPlugin>();

  private final List<Property> customProperties = new ArrayList<Property>();

  /**
   * Snapshot of the file as last loaded or written, used as the base of the merge in save.
   */
  private final Properties lastKnownPropsInFile = new Properties();

  public void setDisableScheduleSave(boolean disableScheduleSave) {
    this.disableScheduleSave = disableScheduleSave;
  }

  /** @return the directory holding the configuration files */
  public static File getConfigurationDirectory() {
    return JRebelCommon.getUserHomeDir();
  }

  public static File getDefaultLogFile() {
    return new File(JRebelCommon.getUserHomeDir(), "jrebel.log");
  }

  /** Gets cached JRebelConfiguration */
  public static synchronized JRebelConfiguration getProfile(String profileName) {
    // The name must be registered in profiles, otherwise profile is null and the next line throws.
    JRebelConfiguration profile = profiles.get(profileName);
    // Check and load run under the class lock, so concurrent first callers load the file only
    // once.
    if (!profile.initialized) {
      profile.loadFromFile(profile.getConfigurationFile());
      profile.initialized = true;
      log.debug("JRebel agent log level: " + profile.logLevel.getValue());
    }
    return profile;
  }

  public static JRebelConfiguration getDefault() {
    return getProfile(DEFAULT_PROFILE_KEY);
  }

  /**
   * Get property from System.getProperty or jrebel.properties.
   * System properties are taken with precedence.
   */
  public String getCustomProperty(String key) {
    // A system property wins over the file. Among custom properties the loop does not stop early,
    // so with duplicate keys the last match wins; the result is trimmed, e.g. " true " gives
    // "true".
    String value = System.getProperty(key);
    if (value == null) {
      synchronized (customProperties) {
        for (Property p : customProperties) {
          if (p.getKey().equals(key)) {
            value = p.getValue();
          }
        }
      }
    }
    if (value == null) {
      return null;
    }
    return value.trim();
  }

  /**
   * Gets boolean property.
   * @param defaultValue default value returned if property is not found.
   */
  public boolean getBoolean(String key, boolean defaultValue) {
    String value = getCustomProperty(key);
    if (value != null) {
      // Any value other than a case-insensitive "true" yields false, e.g. "yes" gives false, not
      // defaultValue.
      return Boolean.parseBoolean(value);
    }
    else {
      return defaultValue;
    }
  }

  public void reinit(File jrebelJarFile) {
    // A null argument keeps the jar set earlier; the file is reloaded either way, replacing
    // in-memory values with its content.
    if (jrebelJarFile != null) {
      this.jrebelJarFile = jrebelJarFile;
    }
    loadFromFile(getConfigurationFile());
    log.debug("JRebel agent log level after reinit: " + logLevel.getValue());
    initialized = true;
  }

  public File getConfigurationFile() {
    // For the default profile this gives jrebel.properties in the user home directory.
    return new File(getConfigurationDirectory(), profileName+".properties");
  }

  private final Option<File> licenseFile = Option.file("rebel.license");

  private final Option<Integer> avgRedeployTime = Option.intWithDefault("rebel.stats.time", 146);

  private final Option<Boolean> statisticsEnabled = Option.boolWithDefault("rebel.stats", true);

  private final Option<Boolean> disableUpdate = Option.boolWithDefault("rebel.disable_update", false);
  /**
   * Reads and writes go through disableUpdate with the value inverted, so only
   * rebel.disable_update is stored.
   */
  private final IOption<Boolean> updateChecksEnabled = new InvertedBooleanOption(disableUpdate);

  private final Option<Boolean> usageReportingEnabled = Option.boolWithDefault("rebel.usage_reporting", true);

  @Deprecated private final Option<Boolean> griffinNativeAgentEnabled = Option.boolWithDefault("rebel.griffin.native_agent", true);
  /**
   * Backed by griffinNativeAgentEnabled with the value inverted; only rebel.griffin.native_agent
   * is stored.
   */
  @Deprecated private final IOption<Boolean> griffinJavaAgentEnabled = new InvertedBooleanOption(griffinNativeAgentEnabled);

  private final Option<File> logFile = Option.fileWithDefaultForceSave("rebel.log.file", new File(getConfigurationDirectory(), "jrebel.log"));

  private final Option<String> rebelLog = Option.stringWithDefault("rebel.log", "info");
  {
    rebelLog.setWriteDefault(true);
  }
  /**
   * Derived from the rebel.log string; setting a level writes its property value back into
   * rebelLog. It is not in the options list, so rebel.log is the only key stored for it.
   */
  private final IOption<LogLevel> logLevel = new ComputedOption<LogLevel, String>(rebelLog) {
    @Override public LogLevel apply(String value) {
      return LogLevel.fromPropertyValue(value);
    }

    @Override public String unapply(LogLevel value) {
      return value.propertyValue;
    }
  };

  private final Option<Boolean> performanceLogging = Option.boolWithDefault("rebel.log.perf", false);

  private final Option<Boolean> requestLogging = Option.boolWithDefault("rebel.log.request", false);

  private final Option<Boolean> consoleLogging = Option.boolWithDefault("rebel.log.stdout", true);

  /**
   * PREFERRED_LICENSE_FILE is a compile-time constant, so using it before its declaration below
   * still gives 0.
   */
  private final Option<Integer> preferredLicense = Option.intWithDefault("rebel.preferred.license", PREFERRED_LICENSE_FILE);
  {
    preferredLicense.setWriteDefault(true);
  }

  /**
   * Values held by preferredLicense.
   */
  public static final int PREFERRED_LICENSE_FILE = 0;
  public static final int PREFERRED_LICENSE_LICENSE_SERVER = 1;
  public static final int PREFERRED_LICENSE_MYJREBEL = 2;

  private final Option<String> licenseServerEmail = Option.stringWithDefault("rebel.license.email", null);

  private final Option<String> licenseServerUrl = Option.stringWithDefault("rebel.license.url", null);

  private final Option<Integer> offlineLeaseDuration = Option.intWithDefault("rebel.ide.offline_lease_duration", 7);

  /**
   * Not in the options list below, so the option loops in propsUpdated and myProps skip it and no
   * save listener is attached here.
   */
  private final IOption<Boolean> searchForWebInf = CustomPropertyOption.boolWithDefault(this, "rebel.ide.search_for_webinf", false);

  {
    // Instance initializers run in textual order, so every option listed here has already been
    // created. Only listed options are loaded, saved and watched, and myProps saves them in this
    // order.
    options = Arrays.asList(
      licenseFile,
      licenseServerUrl, preferredLicense, licenseServerEmail,
      griffinNativeAgentEnabled, avgRedeployTime, statisticsEnabled, disableUpdate, usageReportingEnabled,
      logFile, rebelLog, performanceLogging, requestLogging, consoleLogging,
      offlineLeaseDuration
    );
    for (Option option : this.options) {
      // Each listed option queues a save on change; scheduleSave ignores this while loading is
      // true.
      option.addValueChangedListener(new IValueChangedListener<Object>() {
        public void valueChanged(IOption<Object> option) {
          scheduleSave();
        }
      });
    }
  }

  /**
   * Assigned by the initializer above; it has no initializer of its own, which would otherwise run
   * later and overwrite the list.
   */
  private List<Option<?>> options;

  public JRebelConfiguration(String profileName) {
    this.profileName = profileName;
  }
  
  public Option<Integer> avgRedeployTime() {
    return avgRedeployTime;
  }

  /** Whether redeployment statistics are enabled */
  public IOption<Boolean> statisticsEnabled() {
    return statisticsEnabled;
  }

  /** Inverse of rebel.disable_update */
  public IOption<Boolean> updateChecksEnabled() {
    return updateChecksEnabled;
  }

  /** Whether usage reporting is enabled */
  public IOption<Boolean> usageReportingEnabled() {
    return usageReportingEnabled;
  }

  /** Inverse of rebel.griffin.native_agent */
  @Deprecated public IOption<Boolean> griffinJavaAgentEnabled() {
    return griffinJavaAgentEnabled;
  }
  
  public IOption<Integer> preferredLicense() {
    return preferredLicense;
  }

  public Option<File> licenseFile() {
    return licenseFile;
  }

  public IOption<File> logFile() {
    return logFile;
  }

  public String getLogDir() {
    // Uses the default when no log file is set, e.g. the jrebel.log path yields the user home
    // directory.
    return logFile.getValueOrDefault().getParent();
  }

  public Option<String> rebelLog() {
    return rebelLog;
  }

  public IOption<LogLevel> logLevel() {
    return logLevel;
  }

  public IOption<Boolean> performanceLogging() {
    return performanceLogging;
  }

  public IOption<Boolean> requestLogging() {
    return requestLogging;
  }

  public IOption<Boolean> consoleLogging() {
    return consoleLogging;
  }

  public Option<String> licenseServerEmail() {
    return licenseServerEmail;
  }

  public Option<String> licenseServerUrl() {
    return licenseServerUrl;
  }

  public Option<Integer> offlineLeaseDuration() {
    return offlineLeaseDuration;
  }

  public IOption<Boolean> searchForWebInf() {
    return searchForWebInf;
  }

  /**
   * Returns the live list, which the other methods here guard by locking on the list itself.
   */
  public List<Property> getCustomProperties() {
    return customProperties;
  }

  /**
   * Duplicate keys are allowed; getCustomProperty then returns the last added match.
   */
  public Property addCustomProperty(String key, String value) {
    Property property = newCustomProperty(key, value);
    scheduleSave();
    return property;
  }

  /**
   * Attaches a listener that queues a save when the property changes, and adds the property under
   * the list lock; no save is queued for the addition itself.
   */
  private Property newCustomProperty(String key, String value) {
    Property property = new Property(key, value);
    property.addPropertyChangedListener(new IPropertyChangedListener() {
      public void propertyChanged(Property property) {
        scheduleSave();
      }
    });
    synchronized (customProperties) {
      customProperties.add(property);
    }
    return property;
  }

  public void removeCustomProperty(Property property) {
    synchronized (customProperties) {
      customProperties.remove(property);
    }
    scheduleSave();
  }

  /**
   * Removes every entry with this key, not just the first.
   */
  public void removeCustomProperty(String key) {
    synchronized (customProperties) {
      for (Iterator<Property> it = customProperties.iterator(); it.hasNext();) {
        Property property = it.next();
        if (property.getKey().equals(key)) {
          it.remove();
        }
      }
    }
    scheduleSave();
  }

  public List<CustomPlugin> getCustomPlugins() {
    return customPlugins;
  }

  public boolean isPluginEnabled(PluginInfo plugin) {
    // For example, with no override stored for a plugin, its default enablement is returned.
    return pluginEnablement.containsKey(plugin.getId()) ? pluginEnablement.get(plugin.getId()) : plugin.isEnabledByDefault();
  }

  /** Sets plugin enablement by plugin id */
  public void setPluginEnabled(String pluginId, boolean enabled) {
    // A null id is ignored and no save is queued.
    if (pluginId != null) {
      pluginEnablement.put(pluginId, enabled);
      scheduleSave();
    }
  }

  /**
   * Sets plugin enablement
   * Enablement equal to the plugin's default is not stored.
   */
  public void setPluginEnabled(PluginInfo plugin, boolean enabled) {
    // Storing only deviations from the default means a flag set back to its default is dropped,
    // and the merge in save then removes its rebel.<id> key from the file.
    if (plugin.isEnabledByDefault() == enabled) {
      pluginEnablement.remove(plugin.getId());
    } else {
      pluginEnablement.put(plugin.getId(), enabled);
    }
    scheduleSave();
  }

  /**
   * Resets plugin enablement
   */
  public void resetPluginEnablementToDefault() {
    pluginEnablement.clear();
    scheduleSave();
  }

  /**
   * While loading or with saving disabled, nothing is queued and the change stays in memory until
   * a later save.
   */
  public void scheduleSave() {
    if (!loading && !disableScheduleSave) {
      JRebelClientAdapter.getInstance().asyncSaveConfiguration(this);
    }
  }

  public void save() {

    /*  Merge changes with changes that appeared on filesystem:
        1. Actual props saved in file are taken as the base of the result
        2. Property is deleted if it is in lastKnownPropsInFile but no longer in memory
        3. If property is changed in memory (compared to lastKnownPropsInFile) using changed value.
        4. Property is added if it has value and it's not in lastKnownPropsInFile
     */

    Properties theirProps = loadPropsFromFile(getConfigurationFile());
    Properties myProps = myProps();
    Properties baseProps = lastKnownPropsInFile;

    // For example, with base {a=1,b=2}, mine {a=1,b=3,c=4} and theirs {a=5,b=2,d=6}, the result is
    // {a=5,b=3,c=4,d=6}: a was unchanged in memory so the file's 5 is kept.
    Properties resultProps = merge(baseProps, myProps, theirProps);

    // Only a successful write replaces the snapshot; propsUpdated also reloads memory from the
    // merged result, picking up keys changed on disk.
    if (savePropsFile(resultProps)) {
      propsUpdated(resultProps);
    }
  }

  /**
   * The file's current entries form the starting point; keys changed in memory overwrite them, and
   * keys deleted in memory are removed even if the file changed them meanwhile.
   */
  private Properties merge(Properties baseProps, Properties myProps, Properties theirProps) {
    Properties resultProps = new Properties();
    for (String key: theirProps.stringPropertyNames()) {
      resultProps.setProperty(key, theirProps.getProperty(key));
    }
    for (String key: myProps.stringPropertyNames()) {
      String myPropValue = myProps.getProperty(key);
      String basePropValue = baseProps.getProperty(key);
      // Unchanged since the last load or save, so the file's current value is kept.
      if (basePropValue != null && basePropValue.equals(myPropValue)) {
        continue;
      }
      resultProps.setProperty(key, myPropValue);
    }
    for (String key: baseProps.stringPropertyNames()) {
      // Present at the last load or save but gone from memory, so treated as deleted.
      if (myProps.getProperty(key) == null) {
        resultProps.remove(key);
      }
    }
    return resultProps;
  }

  private Properties myProps() {
    Properties saveProps = new Properties();
    saveProps.setProperty(REBEL_PROPERTIES_VERSION, "2");
    for (Option<?> option : options) {
      option.saveIn(saveProps);
    }
    // Plugin files are joined with commas as absolute paths; disabled plugins with a known id also
    // get rebel.<id>=false.
    if (customPlugins.size() > 0) {
      StringBuilder rebelPlugins = new StringBuilder();
      for (CustomPlugin plug : customPlugins) {
        if (rebelPlugins.length() > 0) {
          rebelPlugins.append(",");
        }
        rebelPlugins.append(plug.file.getAbsolutePath());
        if (!plug.enabled && plug.info != null && plug.info.getId() != null) {
          saveProps.setProperty("rebel."+plug.getInfo().getId(), "false");
        }
      }
      saveProps.setProperty("rebel.plugins", rebelPlugins.toString());
    }
    // Written after the custom plugin flags, so for the same id the pluginEnablement value wins.
    for (Map.Entry<String, Boolean> pluginEnabled : pluginEnablement.entrySet()) {
      saveProps.setProperty("rebel."+pluginEnabled.getKey(), pluginEnabled.getValue().toString());
    }
    // Written last, so a custom property whose key matches an option or plugin key overrides it.
    synchronized (customProperties) {
      if (customProperties.size() > 0) {
        for (Property prop : customProperties) {
          saveProps.setProperty(prop.getKey(), prop.getValue());
        }
      }
    }
    return saveProps;
  }

  private boolean savePropsFile(Properties saveProps) {
    FileOutputStream stream = null;
    try {
      File confDir = getConfigurationDirectory();
      // If the directory cannot be created, opening the stream below throws and false is returned.
      if (!confDir.exists()) {
        confDir.mkdirs();
      }
      stream = new FileOutputStream(getConfigurationFile());
      saveProps.store(stream, "Saved by JRebel IDE Plugin");
      return true;
    }
    catch (Exception e) {
      log.error(e);
      // On failure the snapshot in lastKnownPropsInFile stays unchanged.
      return false;
    }
    finally {
      IOUtils.closeQuietly(stream);
    }
  }

  private Properties loadPropsFromFile(File propertiesFile) {
    Properties props = new Properties();
    // A missing file yields empty properties. On a read error the error is logged and whatever was
    // read so far is returned, without the key renaming.
    if (propertiesFile.exists()) {
      InputStream in = null;
      try {
        in = new FileInputStream(propertiesFile);
        props.load(in);
        props = replaceDashesWithUnderscore(props);
      } catch (Exception e) {
        log.error(e);
      } finally {
        IOUtils.closeQuietly(in);
      }
    }
    return props;
  }

  private void loadFromFile(File propertiesFile) {
    // Reset in finally so a failure in propsUpdated does not leave saves suppressed.
    loading = true;
    try {
      Properties props = loadPropsFromFile(propertiesFile);
      log.debug("jrebel.properties " + props);
      propsUpdated(props);
    } finally {
      loading = false;
    }
  }

  /**
   * Consumes props by removing each recognized key, so whatever is left ends up as custom
   * properties.
   */
  private void propsUpdated(Properties props) {
    // The snapshot is copied before any keys are removed below, so it reflects the whole file.
    lastKnownPropsInFile.clear();
    lastKnownPropsInFile.putAll(props);
    customPlugins.clear();
    String rebelPlugins = props.getProperty("rebel.plugins");
    if (rebelPlugins != null) {
      // Removed so the list is not also turned into a custom property.
      props.remove("rebel.plugins");
      String[] customPluginsStr = rebelPlugins.split(",");
      for (String customPluginStr: customPluginsStr) {
        // Every listed path becomes a plugin, enabled by default, even if its file cannot be read;
        // its flag is read only when the plugin info loads.
        CustomPlugin cp = new CustomPlugin(new File(customPluginStr), true);
        if (cp.initializeFromFile()) {
          String propKey = "rebel."+cp.getInfo().getId();
          String property = props.getProperty(propKey);
          if (property != null) {
            // Only the exact string "true" enables, e.g. "TRUE" disables.
            cp.enabled = "true".equals(property);
            props.remove(propKey);
          }
        }
        customPlugins.add(cp);
      }
    }
    for (Option<?> option : options) {
      // Each option reads its value, then its key is removed so it does not reappear as a custom
      // property.
      option.loadFrom(props);
      props.remove(option.getName());
    }
    // Without a jar, pluginEnablement keeps its current content and rebel.<id> entries fall
    // through to custom properties.
    if (jrebelJarFile != null) {
      pluginEnablement.clear();
      Properties pluginProperties = PluginUtil.readPluginProperties(jrebelJarFile);
      if (pluginProperties != null) {
        for (Enumeration<String> elements = (Enumeration<String>) (Enumeration) pluginProperties.keys(); elements.hasMoreElements();) {
          String id = elements.nextElement();
          String propKey = "rebel."+id;
          String property = props.getProperty(propKey);
          if (property != null) {
            pluginEnablement.put(id, "true".equals(property));
            props.remove(propKey);
          }
        }
      }
    }
    // remaining properties become custom properties
    Enumeration<?> keys = props.keys();
    synchronized (customProperties) {
      // Rebuilt from scratch on every load or save.
      customProperties.clear();
    }
    while (keys.hasMoreElements()) {
      String key = (String) keys.nextElement();
      // Skips the version key so it is not shown or saved twice as a custom property.
      if (!HIDDEN_PROPERTIES.contains(key)) {
        newCustomProperty(key, props.getProperty(key));
      }
    }
  }

  /**
   * Only these three legacy keys are renamed, e.g. rebel.log4j-plugin=false becomes
   * rebel.log4j_plugin=false; other keys ending in -plugin are copied as they are. If both
   * spellings exist, whichever is iterated later wins.
   */
  private Properties replaceDashesWithUnderscore(Properties props) {
    Properties result = new Properties();
    for (Map.Entry e : props.entrySet()) {
      if (!e.getKey().toString().endsWith("-plugin")) {
        result.put(e.getKey(), e.getValue());
      }
      else {
        if (e.getKey().equals("rebel.log4j-plugin")) {
          result.put("rebel.log4j_plugin", e.getValue());
        }
        else if (e.getKey().equals("rebel.struts1-plugin")) {
          result.put("rebel.struts1_plugin", e.getValue());
        }
        else if (e.getKey().equals("rebel.struts2-plugin")) {
          result.put("rebel.struts2_plugin", e.getValue());
        }
        else {
          result.put(e.getKey(), e.getValue());
        }
      }
    }
    return result;
  }
}
