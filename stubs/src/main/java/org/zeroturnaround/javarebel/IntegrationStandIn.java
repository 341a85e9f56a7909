/*
 * STAND-IN (stubs/) for the JRebel agent runtime's integration: plain registries that keep what is
 * registered (class loaders, bytecode processors, destruction listeners) and hand it back. The agent's
 * own part is done by whoever holds this object: getIntegrationProcessors gives the processors for a
 * class about to be defined (the stand-in loads no classes itself), destroyClassLoader fires the
 * destruction listeners of a class loader. No rebel.xml, reloading or resource mapping is done.
 */
package org.zeroturnaround.javarebel;

import java.io.InputStream;
import java.lang.instrument.ClassDefinition;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.support.ScanHelper;

public class IntegrationStandIn implements Integration {

  private final Map<ClassLoader, ClassResourceSource> loaders = Collections.synchronizedMap(new IdentityHashMap<ClassLoader, ClassResourceSource>());
  private final List<Registration> processors = new CopyOnWriteArrayList<Registration>();
  private final Map<ClassLoader, List<ClassLoaderDestructionListener>> destructionListeners = new IdentityHashMap<ClassLoader, List<ClassLoaderDestructionListener>>();
  private volatile boolean partnerPlatform;

  /** @return the processors registered for the class of that name in that loader (null: the boot loader) */
  public List<ClassBytecodeProcessor> getIntegrationProcessors(ClassLoader cl, String className) {
    List<ClassBytecodeProcessor> result = new ArrayList<ClassBytecodeProcessor>();
    for (Registration r : processors) {
      if (r.boot == (cl == null) && (r.cl == null || r.cl == cl) && (r.classNames == null || r.classNames.contains(className))
          && (!r.managedOnly || loaders.containsKey(cl))) {
        result.add(r.cbp);
      }
    }
    return result;
  }

  /** The class loader is gone: its destruction listeners are told, its registrations forgotten. */
  public void destroyClassLoader(ClassLoader cl) {
    List<ClassLoaderDestructionListener> listeners;
    synchronized (destructionListeners) {
      listeners = destructionListeners.remove(cl);
    }
    for (int i = 0; listeners != null && i < listeners.size(); i++) {
      listeners.get(i).onDestroy(cl);
    }
    removeIntegrationProcessors(cl);
    unregisterClassLoader(cl);
  }

  public void registerClassLoader(ClassLoader cl, ClassResourceSource cfs) {
    loaders.put(cl, cfs);
  }

  public void reinitializeClassLoader(ClassLoader cl) {
  }

  public void unregisterClassLoader(ClassLoader cl) {
    loaders.remove(cl);
  }

  public void registerModularClassLoader(ClassLoader cl) {
    loaders.put(cl, null);
  }

  public URL[] getRebelURLs(ClassLoader cl) {
    return new URL[0];
  }

  public URL[] getRebelURLs(ClassLoader cl, boolean onlyFullMatch) {
    return new URL[0];
  }

  public RebelSource[] getRebelSources(ClassLoader cl) {
    return new RebelSource[0];
  }

  public ScanHelper getScanHelper(ClassLoader cl, String packageName) {
    return null;
  }

  public Class<?> findReloadableClass(ClassLoader cl, String className) throws ClassNotFoundException {
    throw new ClassNotFoundException(className + ": the stand-in agent reloads no classes");
  }

  public Class<?> defineReloadableClass(ClassLoader cl, String className, byte[] bytecode, ProtectionDomain pd) {
    throw new UnsupportedOperationException("the stand-in agent defines no classes");
  }

  public boolean redefineReloadableClass(Class<?> klass, byte[] bytecode) {
    return false;
  }

  public void redefineClasses(ClassDefinition... definitions) {
    throw new UnsupportedOperationException("the stand-in agent redefines no classes");
  }

  public boolean isResourceReplaced(ClassLoader cl, String name) {
    return false;
  }

  public URL findResource(ClassLoader cl, String resourceName) {
    return null;
  }

  public URL findRebelResource(ClassLoader cl, String resourceName) {
    return null;
  }

  public Enumeration<URL> findResources(ClassLoader cl, String resourceName) {
    return Collections.emptyEnumeration();
  }

  public Enumeration<URL> findRebelResources(ClassLoader cl, String resourceName) {
    return Collections.emptyEnumeration();
  }

  public Enumeration<URL> getTransparentResources(ClassLoader cl, String resourceName) {
    return Collections.emptyEnumeration();
  }

  public URL getTransparentResource(ClassLoader cl, String name) {
    return null;
  }

  public void recordClassResource(ClassLoader cl, String className, URL resourceUrl) {
  }

  public void useSeparateCacheForClassesAndResources(ClassLoader cl) {
  }

  public void makeTransparent(String className) {
  }

  public void addIntegrationProcessor(ClassLoader cl, String className, ClassBytecodeProcessor icbp) {
    addIntegrationProcessor(cl, new String[] { className }, icbp);
  }

  public void addIntegrationProcessor(String className, ClassBytecodeProcessor icbp) {
    addIntegrationProcessor(null, new String[] { className }, icbp);
  }

  public void addIntegrationProcessor(ClassLoader cl, ClassBytecodeProcessor icbp) {
    addIntegrationProcessor(cl, icbp, false);
  }

  public void addIntegrationProcessor(ClassBytecodeProcessor icbp, boolean managedOnly) {
    addIntegrationProcessor(null, icbp, managedOnly);
  }

  public void addIntegrationProcessor(ClassLoader cl, ClassBytecodeProcessor icbp, boolean managedOnly) {
    processors.add(new Registration(cl, null, icbp, managedOnly, false));
  }

  public void addIntegrationProcessor(String[] classNames, ClassBytecodeProcessor icbp) {
    addIntegrationProcessor(null, classNames, icbp);
  }

  public void addIntegrationProcessor(ClassLoader cl, String[] classNames, ClassBytecodeProcessor icbp) {
    processors.add(new Registration(cl, classNames, icbp, false, false));
  }

  public void removeIntegrationProcessor(ClassBytecodeProcessor p) {
    for (Registration r : processors) {
      if (r.cbp == p) {
        processors.remove(r);
      }
    }
  }

  public void removeIntegrationProcessors(ClassLoader cl) {
    for (Registration r : processors) {
      if (cl != null && r.cl == cl) {
        processors.remove(r);
      }
    }
  }

  public void addBootClassProcessor(String className, ClassBytecodeProcessor icbp) {
    processors.add(new Registration(null, new String[] { className }, icbp, false, true));
  }

  public void addClassLoaderDestructionListener(ClassLoader cl, ClassLoaderDestructionListener listener) {
    synchronized (destructionListeners) {
      List<ClassLoaderDestructionListener> listeners = destructionListeners.get(cl);
      if (listeners == null) {
        destructionListeners.put(cl, listeners = new ArrayList<ClassLoaderDestructionListener>());
      }
      listeners.add(listener);
    }
  }

  public void removeClassLoaderDestructionListener(ClassLoaderDestructionListener listener) {
    synchronized (destructionListeners) {
      for (List<ClassLoaderDestructionListener> listeners : destructionListeners.values()) {
        listeners.remove(listener);
      }
    }
  }

  public boolean isCheckingPluginDependencies(ClassLoader classLoader) {
    return false;
  }

  public boolean isFilteringMissingMethods() {
    return false;
  }

  public void setPartnerPlatform(boolean isPartner) {
    partnerPlatform = isPartner;
  }

  public boolean isPartnerPlatform() {
    return partnerPlatform;
  }

  public void disablePlugins(ClassLoader classLoader) {
  }

  public void disableReloading(ClassLoader classLoader) {
  }

  public void disableReloadDetection(ClassLoader classLoader) {
  }

  public void addAfterMainCallback(AfterMainCallback callback) {
  }

  /** No security manager is installed here: nothing to disable or enable. */
  public void disableSecurityManager() {
  }

  public void enableSecurityManager() {
  }

  public URL getSystemResource(String resourceName) {
    return ClassLoader.getSystemResource(resourceName);
  }

  public InputStream getSystemResourceAsStream(String resourceName) {
    return ClassLoader.getSystemResourceAsStream(resourceName);
  }

  public void reportError(Throwable error, String version, String jarFile) {
    LoggerFactory.getLogger("Integration").info("Error in " + jarFile + " " + version);
    LoggerFactory.getLogger("Integration").error(error);
  }

  private static class Registration {
    final ClassLoader cl;
    final List<String> classNames;
    final ClassBytecodeProcessor cbp;
    final boolean managedOnly;
    final boolean boot;

    Registration(ClassLoader cl, String[] classNames, ClassBytecodeProcessor cbp, boolean managedOnly, boolean boot) {
      this.cl = cl;
      this.classNames = classNames == null ? null : Arrays.asList(classNames);
      this.cbp = cbp;
      this.managedOnly = managedOnly;
      this.boot = boot;
    }
  }
}
