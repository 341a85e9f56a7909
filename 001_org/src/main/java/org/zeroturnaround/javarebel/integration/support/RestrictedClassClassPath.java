package org.zeroturnaround.javarebel.integration.support;

import java.io.InputStream;
import java.net.URL;

import javassist.ClassClassPath;
import javassist.NotFoundException;

/**
 * The class files of the JDK and of the agent's API (org.zeroturnaround.javarebel) as the agent's own
 * class loader sees them, so that patches compile against them in any class loader.
 */
public class RestrictedClassClassPath extends ClassClassPath {

  public RestrictedClassClassPath() {
    super(RestrictedClassClassPath.class);
  }

  static boolean isRebelClass(String classname) {
    return classname.startsWith("org.zeroturnaround.javarebel.");
  }

  private static boolean isServed(String classname) {
    return isRebelClass(classname) || classname.startsWith("java.");
  }

  @Override
  public InputStream openClassfile(String classname) throws NotFoundException {
    return isServed(classname) ? super.openClassfile(classname) : null;
  }

  @Override
  public URL find(String classname) {
    return isServed(classname) ? super.find(classname) : null;
  }
}
