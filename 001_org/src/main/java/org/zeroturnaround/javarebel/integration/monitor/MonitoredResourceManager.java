package org.zeroturnaround.javarebel.integration.monitor;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;
import org.zeroturnaround.javarebel.support.ResourceUtils;

/**
 * A generic resource modification monitor.
 *
 */
public class MonitoredResourceManager {
  private static final Logger log = LoggerFactory.getLogger("MonitoredResourceManager");
  /** Holds the current <code>builder</code> per thread. */
  private static final ThreadLocal<Object> builderLocal = new ThreadLocal<Object>();
  /** Start building an entity. */
  public static void beginConf(Object builder) {
    builderLocal.set(builder);
  }
  /** Finish building an entity. */
  public static void endConf() {
    builderLocal.set(null);
  }
  /** Return the current builder for this thread. */
  public static Object getConf() {
    return builderLocal.get();
  }

  // PER BUILDER
  /** Associated {@link MonitoredResourceManager} per builder. */
  private static final Map<Object,MonitoredResourceManager> managersPerBuilder = Collections.synchronizedMap(new WeakIdentityHashMap<Object,MonitoredResourceManager>());
  private static synchronized MonitoredResourceManager get(Object builder) {
    return managersPerBuilder.get(builder);
  }
  /**
   * Synchronized so the lookup and insert are atomic and two threads never create separate
   * managers for one builder.
   */
  private static synchronized MonitoredResourceManager getOrCreate(Object builder) {
    MonitoredResourceManager m = managersPerBuilder.get(builder);
    if (m == null) {
      m = new MonitoredResourceManager();
      managersPerBuilder.put(builder, m);
    }
    return m;
  }
  
  /** How often to check the configuration resource modification time. */
  private static final long MODIFIED_CHECK_MIN_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();
  /** Holds monitored configuration entries per {URL}, avoiding duplications. */
  private final Map<Object, MonitoredResource> monitoredConfs = Collections.synchronizedMap(new HashMap<Object, MonitoredResource>());

  /** Last time when the monitored resources were checked. */
  private long lastCheck = System.currentTimeMillis();

  /** Returns a description of all changed monitored resources. */
  public static Set<String> modified(Object builder) {
    MonitoredResourceManager r = get(builder);
    return r == null ? Collections.<String>emptySet() : r.modified();
  }
  private synchronized Set<String> modified() {
    // Within the interval nothing is checked and lastCheck stays unchanged, so the next call after
    // the interval does the check.
    if (System.currentTimeMillis() < lastCheck + MODIFIED_CHECK_MIN_INTERVAL) return Collections.emptySet();

    Set<String> result = new HashSet<String>();
    // check configurations monitored
    synchronized (monitoredConfs) {
      Iterator<MonitoredResource> it = monitoredConfs.values().iterator();
      while (it.hasNext()) {
        MonitoredResource mr = it.next();
        // Each modified() call advances that resource's baseline, so a change is reported once.
        if (mr.modified()) {
          result.add(mr.toString());
        }
      }
    }
    lastCheck = System.currentTimeMillis();
    return result;
  }

  /**
   * @param klass Class whose resource is added as new monitored configuration.
   */
  public static void registerConf(Class<?> klass) {
    registerConf(klass, getConf());
  }
  /**
   * @param className name of the class whose resource is monitored.
   */
  public static void registerConf(ClassLoader classLoader, String className) {
    registerConf(classLoader, className, getConf());
  }
  /**
   * @param url url to monitor.
   */
  public static void registerConf(URL url) {
    registerConf(url, getConf());
  }
  /**
   * @param url url to monitor.
   */
  public static void registerConf(String url) {
    registerConf(url, getConf());
  }
  /**
   * @param klass Class whose resource is added as new monitored configuration.
   */
  public static void registerConf(Class<?> klass, Object builder) {
    if (klass == null) return;
    registerConf(klass.getClassLoader(), klass.getName(), builder);
  }
  /**
   * @param className name of the class whose resource is monitored.
   */
  public static void registerConf(ClassLoader classLoader, String className, Object builder) {
    // A null loader produces no registration. Example: "a.b.C" becomes the resource "a/b/C.class".
    // A missing resource yields null, which the URL overload ignores.
    if (classLoader == null) return;
    registerConf(classLoader.getResource(className.replace('.', '/') + ".class"), builder);
  }
  /**
   * @param url url to monitor.
   */
  public static void registerConf(String url, Object builder) {
    if (url == null) return;

    URL u = null;
    try {
      u = new URL(url);
    } catch (MalformedURLException e) {
      log.echoPrefix("Warning! Could not monitor configuration in '" + url + "'.");
      log.error(e);
      return;
    }
    registerConf(u, builder);
  }
  /**
   * @param url URL to monitor.
   */
  public static void registerConf(URL url, Object builder) {
    if (url == null) return;
    if (builder == null) {
      log.log("Warning! Could not monitor configuration in '" + url + "'.");
      log.error(new IllegalArgumentException("No builder provided"));
      return;
    }

    MonitoredResourceManager m = getOrCreate(builder);
    m.register(url);
  }
  /**
   * @param resource MonitoredResource to monitor.
   */
  public static void registerConf(MonitoredResource resource, Object builder) {
    if (resource == null) return;
    if (builder == null) {
      log.log("Warning! Could not monitor configuration in '" + resource + "'.");
      log.error(new IllegalArgumentException("No builder provided"));
      return;
    }

    MonitoredResourceManager m = getOrCreate(builder);
    // Keyed by the resource object itself, so confRegistered() with a URL never finds these
    // entries.
    m.monitoredConfs.put(resource, resource);
  }

  public static boolean confRegistered(String url, Object builder) {
    if (url == null) return false;
    // Uses get() rather than getOrCreate(), so a query never creates a manager.
    MonitoredResourceManager m = get(builder);
    if (m == null) return false;

    URL u = null;
    try {
      u = new URL(url);
    } catch (MalformedURLException e) {
      log.echoPrefix("Warning! Could not create url in '" + url + "'.");
      log.error(e);
      return false;
    }
    return m.monitoredConfs.containsKey(u);
  }
  private synchronized void register(URL url) {
    if (!monitoredConfs.containsKey(url)) {
      if (ResourceUtils.isFileURL(url)) {
        File file = ResourceUtils.getFile(url);
        log.log("Monitoring configuration in '" + file + "'.");
      } else {
        log.log("Monitoring configuration in '" + url + "'.");
      }
    }
    // Runs even when the URL is already present, replacing its entry with a fresh baseline taken
    // from the current timestamp and content; only the first registration is logged.
    monitoredConfs.put(url, new MonitoredResource(ResourceUtil.asResource(url), true));
  }
  
}
