/*
 * STAND-IN (stubs/) for the JRebel agent runtime's integration interface: what plug-ins call to take
 * part in class loading (class-loader registration, bytecode processors, destruction listeners,
 * resources). Only the methods that the project's JavassistProxyIntegration hands on; the runtime's
 * part is played by IntegrationStandIn.
 */
package org.zeroturnaround.javarebel;

import java.io.InputStream;
import java.lang.instrument.ClassDefinition;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Enumeration;

import org.zeroturnaround.javarebel.support.ScanHelper;

public interface Integration {

  void registerClassLoader(ClassLoader cl, ClassResourceSource cfs);

  void reinitializeClassLoader(ClassLoader cl);

  void unregisterClassLoader(ClassLoader cl);

  void registerModularClassLoader(ClassLoader cl);

  URL[] getRebelURLs(ClassLoader cl);

  URL[] getRebelURLs(ClassLoader cl, boolean onlyFullMatch);

  RebelSource[] getRebelSources(ClassLoader cl);

  ScanHelper getScanHelper(ClassLoader cl, String packageName);

  Class<?> findReloadableClass(ClassLoader cl, String className) throws ClassNotFoundException;

  Class<?> defineReloadableClass(ClassLoader cl, String className, byte[] bytecode, ProtectionDomain pd);

  boolean redefineReloadableClass(Class<?> klass, byte[] bytecode);

  void redefineClasses(ClassDefinition... definitions);

  boolean isResourceReplaced(ClassLoader cl, String name);

  URL findResource(ClassLoader cl, String resourceName);

  URL findRebelResource(ClassLoader cl, String resourceName);

  Enumeration<URL> findResources(ClassLoader cl, String resourceName);

  Enumeration<URL> findRebelResources(ClassLoader cl, String resourceName);

  Enumeration<URL> getTransparentResources(ClassLoader cl, String resourceName);

  URL getTransparentResource(ClassLoader cl, String name);

  void recordClassResource(ClassLoader cl, String className, URL resourceUrl);

  void useSeparateCacheForClassesAndResources(ClassLoader cl);

  void makeTransparent(String className);

  void addIntegrationProcessor(ClassLoader cl, String className, ClassBytecodeProcessor icbp);

  void addIntegrationProcessor(String className, ClassBytecodeProcessor icbp);

  void addIntegrationProcessor(ClassLoader cl, ClassBytecodeProcessor icbp);

  void addIntegrationProcessor(ClassBytecodeProcessor icbp, boolean managedOnly);

  void addIntegrationProcessor(ClassLoader cl, ClassBytecodeProcessor icbp, boolean managedOnly);

  void addIntegrationProcessor(String[] classNames, ClassBytecodeProcessor icbp);

  void addIntegrationProcessor(ClassLoader cl, String[] classNames, ClassBytecodeProcessor icbp);

  void removeIntegrationProcessor(ClassBytecodeProcessor p);

  void removeIntegrationProcessors(ClassLoader cl);

  void addBootClassProcessor(String className, ClassBytecodeProcessor icbp);

  void addClassLoaderDestructionListener(ClassLoader cl, ClassLoaderDestructionListener listener);

  void removeClassLoaderDestructionListener(ClassLoaderDestructionListener listener);

  boolean isCheckingPluginDependencies(ClassLoader classLoader);

  boolean isFilteringMissingMethods();

  void setPartnerPlatform(boolean isPartner);

  boolean isPartnerPlatform();

  void disablePlugins(ClassLoader classLoader);

  void disableReloading(ClassLoader classLoader);

  void disableReloadDetection(ClassLoader classLoader);

  void addAfterMainCallback(AfterMainCallback callback);

  void disableSecurityManager();

  void enableSecurityManager();

  URL getSystemResource(String resourceName);

  InputStream getSystemResourceAsStream(String resourceName);

  void reportError(Throwable error, String version, String jarFile);
}
