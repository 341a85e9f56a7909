/*
 * Hooks the JDI debugger so it runs through a wrapper, configured for the IDE. activate installs a
 * Configuration subclass and creates the JDI VirtualMachineManager through the public Bootstrap
 * entry point. It then reads the implementation's manager and overwrites its private static field
 * with the wrapped one. The configuration's cache-clearing hook reaches through reflection into
 * the IDE's active debugging VM and empties its class caches. Any reflection failure is logged and
 * swallowed, leaving the earlier state in place.
 */
package com.talnolio.jrebel.debugger;

import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.util.Configuration;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;

public class DebuggerSupport {
  private static final Log log = Log.getInstance(DebuggerSupport.class);

  public static void activate() {
    Configuration.setInstance(new JDeveloperDebuggerCongiguration());

    try {
      Class<?> bootstrap = Class.forName("com.sun.jdi.Bootstrap");
      // Both lookups use no-argument static methods, so invoke receives null as its receiver.
      Method bm = bootstrap.getDeclaredMethod("virtualMachineManager");
      bm.invoke(null);

      Class<?> c = Class.forName("com.sun.tools.jdi.VirtualMachineManagerImpl");
      Method m = c.getDeclaredMethod("virtualMachineManager");
      Object vmm = m.invoke(null);

      Field f = c.getDeclaredField("vmm");
      f.setAccessible(true);

      // The field is static, so setting it with a null receiver replaces the manager for every
      // later caller of virtualMachineManager.
      f.set(null, JRWrapper.wrapVirtualMachineManager(vmm));
    }
    catch (Exception e) {
      log.error(e);
    }
  }

  private static void __removeCacedData() {
    try {
      Class<?> jDebuggerClass = Class.forName("oracle.jdevimpl.runner.debug.JDebugger");

      // Each step feeds the next: the debugger singleton, its active process, then that process's
      // VM. A null at any step ends in an exception that the catch logs.
      Object debugger = invoke(jDebuggerClass, "getInstance", null);
      Object debuggingProcess = invoke(debugger.getClass(), "getActiveDebuggingProcess", debugger);
      Object vm = invoke(debuggingProcess.getClass(), "getVM", debuggingProcess);

      Field classesByReferenceTypeField = vm.getClass().getDeclaredField("classesByReferenceType");
      classesByReferenceTypeField.setAccessible(true);

      // All three caches are cleared: the map keyed by reference type, the class list and the map
      // keyed by name.
      Map classesByReferenceType = (Map) classesByReferenceTypeField.get(vm);
      classesByReferenceType.clear();

      Field classesField = vm.getClass().getDeclaredField("classes");
      classesField.setAccessible(true);

      List classes = (List) classesField.get(vm);
      classes.clear();

      Field classesByNameField = vm.getClass().getDeclaredField("classesByName");
      classesByNameField.setAccessible(true);

      Map classesByName = (Map) classesByNameField.get(vm);
      classesByName.clear();
    }
    catch (Exception e) {
      log.error(e);
    }
  }

  /**
   * Handles only methods without parameters; pass null as o for a static method, and setAccessible
   * allows private ones.
   */
  private static Object invoke(Class c, String name, Object o) throws Exception {
    Method m = c.getDeclaredMethod(name);
    m.setAccessible(true);
    return m.invoke(o);
  }

  private static class JDeveloperDebuggerCongiguration extends Configuration {

    public JDeveloperDebuggerCongiguration() {
    }

    public String ideIdentification() {
      return "JDeveloper 11.1.2.0 or newer";
    }

    public boolean mustResumeDebuggerThread() {
      return true;
    }

    public boolean pumpEvents() {
      return true;
    }

    public boolean hideRebelClasses() {
      return false;
    }

    public void removeCacedData() {
      __removeCacedData();
    }

    public File getUserHomeDir() {
      return JRebelCommon.getUserHomeDir();
    }

    @Override
    public boolean preventSteppingToRebelCode() {
      // Stepping into these classes is prevented unless rebel.ide.step_into_rebel_code is true;
      // since the key defaults to false, prevention is on when it is unset.
      return !JRebelConfiguration.getDefault().getBoolean("rebel.ide.step_into_rebel_code", false);
    }
  }
}
