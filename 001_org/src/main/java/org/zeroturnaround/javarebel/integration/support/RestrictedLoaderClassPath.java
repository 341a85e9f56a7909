package org.zeroturnaround.javarebel.integration.support;

import java.io.InputStream;
import java.net.URL;

import javassist.LoaderClassPath;
import javassist.NotFoundException;

/**
 * The class files of a class loader (held weakly), except those of the agent's API
 * (org.zeroturnaround.javarebel), which {@link RestrictedClassClassPath} serves.
 */
public class RestrictedLoaderClassPath extends LoaderClassPath {

  public RestrictedLoaderClassPath(ClassLoader cl) {
    super(cl);
  }

  @Override
  public InputStream openClassfile(String classname) throws NotFoundException {
    return RestrictedClassClassPath.isRebelClass(classname) ? null : super.openClassfile(classname);
  }

  @Override
  public URL find(String classname) {
    return RestrictedClassClassPath.isRebelClass(classname) ? null : super.find(classname);
  }
}
