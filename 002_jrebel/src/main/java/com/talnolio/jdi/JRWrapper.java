package com.talnolio.jdi;

import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.spi.Connection;
import com.sun.jdi.request.EventRequestManager;
import com.sun.jdi.request.StepRequest;
import com.sun.tools.jdi.VirtualMachineManagerImpl;
import com.talnolio.jdi.util.Configuration;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

/**
 * The JDK's JDI virtual machine manager with JRebel's debugger support: it offers the JDK manager's
 * connectors, and each virtual machine it creates gives step requests that leave JRebel's own packages
 * out while {@link Configuration#preventSteppingToRebelCode()} says so. Everything else is passed
 * through unchanged.
 */
public class JRWrapper extends VirtualMachineManagerImpl {

  /** JRebel's own code in a debugged VM: the agent and its integrations. */
  private static final String[] REBEL_PACKAGES = { "org.zeroturnaround.*", "com.talnolio.javarebel.*" };

  /** Takes over the connectors of the JDK's manager {@code vmm}. */
  private JRWrapper(VirtualMachineManagerImpl vmm) {
    for (Connector connector : new ArrayList<>(allConnectors())) {
      removeConnector(connector);
    }
    for (Connector connector : vmm.allConnectors()) {
      addConnector(connector);
    }
    setDefaultConnector(vmm.defaultConnector());
  }

  /** @return a manager to put in place of {@code vmm} (a {@link VirtualMachineManagerImpl}) */
  public static Object wrapVirtualMachineManager(Object vmm) {
    return vmm instanceof JRWrapper ? vmm : new JRWrapper((VirtualMachineManagerImpl) vmm);
  }

  @Override
  public synchronized VirtualMachine createVirtualMachine(Connection connection, Process process) throws IOException {
    return wrap(VirtualMachine.class, super.createVirtualMachine(connection, process));
  }

  /** The VM's event request manager is wrapped in turn; its new step requests get the exclusion filters. */
  private static <T> T wrap(Class<T> type, final Object target) {
    return type.cast(Proxy.newProxyInstance(JRWrapper.class.getClassLoader(), new Class<?>[] { type },
        (proxy, method, args) -> {
          Object result = invoke(target, method, args);
          if (result instanceof EventRequestManager) {
            return wrap(EventRequestManager.class, result);
          }
          if (result instanceof StepRequest && Configuration.getInstance().preventSteppingToRebelCode()) {
            for (String pattern : REBEL_PACKAGES) {
              ((StepRequest) result).addClassExclusionFilter(pattern);
            }
          }
          return result;
        }));
  }

  private static Object invoke(Object target, Method method, Object[] args) throws Throwable {
    try {
      return method.invoke(target, args);
    }
    catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }
}
