package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Weak references that look like their target, so that a listener handed to the agent does not keep
 * its owner alive.
 */
public class WeakUtil {

  /**
   * @return an object of all the target's interfaces that calls the target while it is reachable; once
   *   it is collected, calls do nothing and return false or null (the listeners it wraps answer only
   *   boolean or void).
   */
  @SuppressWarnings("unchecked")
  public static <T> T weak(T target) {
    Set<Class<?>> interfaces = new LinkedHashSet<Class<?>>();
    for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
      for (Class<?> i : c.getInterfaces()) {
        interfaces.add(i);
      }
    }
    final WeakReference<T> ref = new WeakReference<T>(target);
    final String description = "weak " + MiscUtil.identityToString(target);
    return (T) Proxy.newProxyInstance(target.getClass().getClassLoader(), interfaces.toArray(new Class<?>[0]),
        new InvocationHandler() {
          public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getDeclaringClass() == Object.class) {
              if (method.getName().equals("equals")) {
                return proxy == args[0];
              }
              return method.getName().equals("hashCode") ? System.identityHashCode(proxy) : description;
            }
            T t = ref.get();
            if (t == null) {
              return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
            }
            try {
              return method.invoke(t, args);
            } catch (InvocationTargetException e) {
              throw e.getCause();
            }
          }
        });
  }
}
