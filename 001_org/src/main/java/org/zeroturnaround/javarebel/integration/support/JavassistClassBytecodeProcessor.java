package org.zeroturnaround.javarebel.integration.support;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.Map;

import javassist.ClassPool;
import javassist.CtClass;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * A processor that patches a class with javassist. The source it compiles may use the short names of
 * the implicit imports that {@link JavassistProxyIntegration} hands in.
 */
public abstract class JavassistClassBytecodeProcessor implements ClassBytecodeProcessor {

  private Map<String, String> implicitClassNames = Collections.emptyMap();

  /** @param implicitClassNames full class names by their short names */
  public void setImplicitClassNames(Map<String, String> implicitClassNames) {
    this.implicitClassNames = implicitClassNames;
  }

  /** @return the patched bytecode, or the given one unchanged when the patch fails */
  public byte[] process(ClassLoader cl, String className, byte[] bytecode) {
    try {
      ClassPool cp = new ClassPool();
      if (cl != null) {
        cp.appendClassPath(new RestrictedLoaderClassPath(cl));
      }
      cp.appendClassPath(new RestrictedClassClassPath());
      for (String name : implicitClassNames.values()) {
        cp.importPackage(name);
      }
      CtClass ctClass = cp.makeClass(new ByteArrayInputStream(bytecode));
      process(cp, cl, ctClass);
      return ctClass.toBytecode();
    } catch (Exception e) {
      LoggerFactory.getLogger("Integration").info("Failed to patch " + className);
      LoggerFactory.getLogger("Integration").error(e);
      return bytecode;
    }
  }

  /** Patches the class. */
  public abstract void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception;
}
