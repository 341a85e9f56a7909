/*
 * Wraps the integration instance obtained from IntegrationFactory at construction and forwards
 * every Integration call to it unchanged. The one exception is that each bytecode processor handed
 * to an add...Processor method, or to addBootClassProcessor, is first given a table of implicit
 * imports. The table maps a simple class name to its fully qualified name. It is filled from two
 * fixed lists of JDK and agent classes when the object is built, and callers can extend it through
 * addImplicidImports. Configuration unwraps proxy processors down to the Javassist processor and
 * passes it this instance's map, so every processor registered through one wrapper receives the
 * same map object.
 */
package org.zeroturnaround.javarebel.integration.support;

import java.io.InputStream;
import java.lang.instrument.ClassDefinition;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.AfterMainCallback;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ClassLoaderDestructionListener;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.support.ScanHelper;

public class JavassistProxyIntegration implements Integration {
  
  /**
   * The integration captured once in the constructor; the field is final, so every forwarded call
   * goes to that one instance.
   */
  private final Integration delegate;
  /**
   * Simple class name to fully qualified name, for example "ArrayList" to "java.util.ArrayList" or
   * "Map$Entry" to "java.util.Map$Entry"; 50 is only the initial capacity, and the map grows past
   * it.
   */
  private final Map<String, String> implicidImports = new HashMap<String, String>(50);
  
  public JavassistProxyIntegration() {
    // The JDK list is added before the agent list, so if both held the same simple name the agent
    // entry would overwrite the JDK one; the two lists shown share none.
    this.delegate = IntegrationFactory.getInstance();
    
    addJavaBase();
    addRebelBase();
  }

  /**
   * Registers the JDK and servlet types listed below; each is keyed by the text after its last
   * dot, so a nested type keeps its binary "$" form and is found under "Map$Entry", not under
   * "Entry".
   */
  public final void addJavaBase() {
    String[] list = {
        "java.lang.Object",
        "java.lang.System",
        "java.lang.String",
        "java.lang.Boolean",
        "java.lang.Integer",
        "java.lang.Long",
        "java.lang.Class",
        "java.lang.ClassLoader",
        
        "java.lang.Exception",
        "java.lang.RuntimeException",
        "java.lang.Throwable",
        "java.lang.IllegalArgumentException",
        "java.lang.IllegalStateException",
        
        "java.lang.ThreadLocal",
        "java.lang.ref.WeakReference",
        "java.io.File",
        "java.net.URL",
        "java.net.URI",
    
        "java.util.Collection",
        "java.util.List",
        "java.util.ArrayList",
        "java.util.Iterator",
        "java.util.Set",
        "java.util.HashSet",
        "java.util.Map",
        "java.util.Map$Entry",
        "java.util.HashMap",
        "java.util.WeakHashMap",
        "java.util.IdentityHashMap",
        "java.util.Collections",
        
        "java.util.concurrent.atomic.AtomicBoolean",
        
        "java.lang.reflect.Method",

        "javax.servlet.ServletContext"
        
    };
    addImplicidImports(list);
  }
  
  /**
   * Registers agent API and integration utility classes the same way as addJavaBase; a simple name
   * repeated in a later call replaces the earlier mapping.
   */
  public final void addRebelBase() {
    String[] list = {
        "org.zeroturnaround.javarebel.StopWatch",
        "org.zeroturnaround.javarebel.Reloader",
        "org.zeroturnaround.javarebel.ReloaderFactory",
        "org.zeroturnaround.javarebel.Logger",
        "org.zeroturnaround.javarebel.LoggerFactory",
        "org.zeroturnaround.javarebel.RebelSource",
        "org.zeroturnaround.javarebel.RebelXmlIntegrationFactory",
        "org.zeroturnaround.javarebel.ClassEventListener",
        
        "org.zeroturnaround.javarebel.integration.util.WeakUtil",
        "org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap",
        "org.zeroturnaround.javarebel.integration.util.MiscUtil",
        "org.zeroturnaround.javarebel.integration.util.MonitorUtil",
        "org.zeroturnaround.javarebel.integration.util.ReloaderUtil",
        "org.zeroturnaround.javarebel.integration.util.ClassReflectionUtil",
        
        "org.zeroturnaround.javarebel.integration.generic.Cleaner",
        "org.zeroturnaround.javarebel.integration.monitor.FileMonitorAdapter",
        
    };
    addImplicidImports(list);
  }

  /**
   * Keys each fully qualified name by the part after its last '.', so "java.net.URI" is stored
   * under "URI"; a name with no dot gives lastIndexOf -1 and substring(0), so the whole name
   * becomes the key. A later put with the same key overwrites the earlier one, so the last class
   * registered for a simple name wins, and a null element throws NullPointerException.
   */
  public void addImplicidImports(String[] list) {
    for (String name : list) {
      implicidImports.put(name.substring(name.lastIndexOf('.')+1), name);
    }
  }
  
  /**
   * Follows getDelegate until the current object is not a ProxyClassBytecodeProcessor, or is an
   * AvoidDuplicatePatchingCBP, which is not unwrapped further. Whatever object remains is cast to
   * JavassistClassBytecodeProcessor, so a chain ending in any other type throws ClassCastException
   * here. A null processor passes the cast but throws NullPointerException on the
   * setImplicitClassNames call.
   */
  public void interceptIntegrationProcessor(ClassBytecodeProcessor icbp) {
    // Example: a DestructibleClassBytecodeProcessorAdapter wrapping a Javassist processor is a
    // ProxyClassBytecodeProcessor, so one pass replaces it with the wrapped processor, and the
    // loop then stops.
    while (icbp instanceof ProxyClassBytecodeProcessor && !(icbp instanceof AvoidDuplicatePatchingCBP)) {
      icbp = ((ProxyClassBytecodeProcessor)icbp).getDelegate();
    }
    ((JavassistClassBytecodeProcessor) icbp).setImplicitClassNames(implicidImports);
  }

  //
  // methods delegated to the wrapped integration
  //
  
  public void registerClassLoader(ClassLoader cl, ClassResourceSource cfs) {
    // Class loader registration and the class and resource lookups below are forwarded as is; only
    // processor registration adds behaviour in this wrapper.
    this.delegate.registerClassLoader(cl, cfs);
  }

  public void reinitializeClassLoader(ClassLoader cl) {
    this.delegate.reinitializeClassLoader(cl);
  }

  public void unregisterClassLoader(ClassLoader cl) {
    this.delegate.unregisterClassLoader(cl);
  }

  public void registerModularClassLoader(ClassLoader cl) {
    this.delegate.registerModularClassLoader(cl);
  }

  public URL[] getRebelURLs(ClassLoader cl) {
    return this.delegate.getRebelURLs(cl);
  }

  public URL[] getRebelURLs(ClassLoader cl, boolean onlyFullMatch) {
    return this.delegate.getRebelURLs(cl, onlyFullMatch);
  }
  
  public RebelSource[] getRebelSources(ClassLoader cl) {
	    return this.delegate.getRebelSources(cl);
	  }

  public ScanHelper getScanHelper(ClassLoader cl, String packageName) {
    return this.delegate.getScanHelper(cl, packageName);
  }
  
  public Class<?> findReloadableClass(ClassLoader cl, String className) throws ClassNotFoundException {
    return this.delegate.findReloadableClass(cl, className);
  }

  public Class<?> defineReloadableClass(ClassLoader cl, String className, byte[] bytecode, ProtectionDomain pd) {
    return this.delegate.defineReloadableClass(cl, className, bytecode, pd);
  }

  public boolean redefineReloadableClass(Class<?> klass, byte[] bytecode) {
    return this.delegate.redefineReloadableClass(klass, bytecode);
  }

  public void redefineClasses(ClassDefinition... definitions) {
    this.delegate.redefineClasses(definitions);
  }

  public boolean isResourceReplaced(ClassLoader cl, String name) {
    return this.delegate.isResourceReplaced(cl, name);
  }

  public URL findResource(ClassLoader cl, String resourceName) {
    return this.delegate.findResource(cl, resourceName);
  }

  public URL findRebelResource(ClassLoader cl, String resourceName) {
    return this.delegate.findRebelResource(cl, resourceName);
  }

  public Enumeration<URL> findResources(ClassLoader cl, String resourceName) {
    return this.delegate.findResources(cl, resourceName);
  }

  public Enumeration<URL> findRebelResources(ClassLoader cl, String resourceName) {
    return this.delegate.findRebelResources(cl, resourceName);
  }

  public Enumeration<URL> getTransparentResources(ClassLoader cl, String resourceName) {
    return this.delegate.getTransparentResources(cl, resourceName);
  }

  public URL getTransparentResource(ClassLoader cl, String name) {
    return this.delegate.getTransparentResource(cl, name);
  }

  public void recordClassResource(ClassLoader cl, String className, URL resourceUrl) {
    this.delegate.recordClassResource(cl, className, resourceUrl);
  }

  public void useSeparateCacheForClassesAndResources(ClassLoader cl) {
    this.delegate.useSeparateCacheForClassesAndResources(cl);
  }

  public void makeTransparent(String className) {
    this.delegate.makeTransparent(className);
  }

  /**
   * Every add...Processor overload configures the processor before forwarding it, so the delegate
   * never receives one without the import table; if configuration throws, nothing is registered.
   */
  public void addIntegrationProcessor(ClassLoader cl, String className, ClassBytecodeProcessor icbp) {
    interceptIntegrationProcessor(icbp);
    this.delegate.addIntegrationProcessor(cl, className, icbp);
  }

  public void addIntegrationProcessor(String className, ClassBytecodeProcessor icbp) {
    interceptIntegrationProcessor(icbp);
    this.delegate.addIntegrationProcessor(className, icbp);
  }

  public void addIntegrationProcessor(ClassLoader cl, ClassBytecodeProcessor icbp) {
    interceptIntegrationProcessor(icbp);
    this.delegate.addIntegrationProcessor(cl, icbp);
  }

  public void addIntegrationProcessor(ClassBytecodeProcessor icbp, boolean managedOnly) {
    interceptIntegrationProcessor(icbp);
    this.delegate.addIntegrationProcessor(icbp, managedOnly);
  }

  public void addIntegrationProcessor(ClassLoader cl, ClassBytecodeProcessor icbp, boolean managedOnly) {
    interceptIntegrationProcessor(icbp);
    this.delegate.addIntegrationProcessor(cl, icbp, managedOnly);
  }

  public void addIntegrationProcessor(String[] classNames, ClassBytecodeProcessor icbp) {
    interceptIntegrationProcessor(icbp);
    this.delegate.addIntegrationProcessor(classNames, icbp);
  }

  public void addIntegrationProcessor(ClassLoader cl, String[] classNames, ClassBytecodeProcessor icbp) {
    interceptIntegrationProcessor(icbp);
    this.delegate.addIntegrationProcessor(cl, classNames, icbp);
  }
  
  /**
   * Removal passes the object through as given, without unwrapping or configuring it.
   */
  public void removeIntegrationProcessor(ClassBytecodeProcessor p) {
    this.delegate.removeIntegrationProcessor(p);
  }

  public void removeIntegrationProcessors(ClassLoader cl) {
    this.delegate.removeIntegrationProcessors(cl);
  }

  /**
   * Boot class processors get the same configuration as the other add methods.
   */
  public void addBootClassProcessor(String className, ClassBytecodeProcessor icbp) {
    interceptIntegrationProcessor(icbp);
    this.delegate.addBootClassProcessor(className, icbp);
  }

  public void addClassLoaderDestructionListener(ClassLoader cl, ClassLoaderDestructionListener listener) {
    this.delegate.addClassLoaderDestructionListener(cl, listener);
  }
  
  public void removeClassLoaderDestructionListener(ClassLoaderDestructionListener listener) {
    this.delegate.removeClassLoaderDestructionListener(listener);
  }

  public boolean isCheckingPluginDependencies(ClassLoader classLoader) {
    return this.delegate.isCheckingPluginDependencies(classLoader);
  }

  public boolean isFilteringMissingMethods() {
    return this.delegate.isFilteringMissingMethods();
  }

  public void setPartnerPlatform(boolean isPartner) {
    this.delegate.setPartnerPlatform(isPartner);
  }

  public boolean isPartnerPlatform() {
    return this.delegate.isPartnerPlatform();
  }

  public void disablePlugins(ClassLoader classLoader) {
    this.delegate.disablePlugins(classLoader);
  }

  public void disableReloading(ClassLoader classLoader) {
    this.delegate.disableReloading(classLoader);
  }

  public void disableReloadDetection(ClassLoader classLoader) {
    this.delegate.disableReloadDetection(classLoader);
  }

  public void addAfterMainCallback(AfterMainCallback callback) {
    this.delegate.addAfterMainCallback(callback);
  }

  public void disableSecurityManager() {
    this.delegate.disableSecurityManager();
  }

  public void enableSecurityManager() {
    this.delegate.enableSecurityManager();
  }

  public URL getSystemResource(String resourceName) {
    return this.delegate.getSystemResource(resourceName);
  }

  public InputStream getSystemResourceAsStream(String resourceName) {
    return this.delegate.getSystemResourceAsStream(resourceName);
  }

  public void reportError(Throwable error, String version, String jarFile) {
    this.delegate.reportError(error, version, jarFile);
  }
}
