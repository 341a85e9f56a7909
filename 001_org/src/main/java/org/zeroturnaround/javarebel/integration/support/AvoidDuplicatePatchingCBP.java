package org.zeroturnaround.javarebel.integration.support;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.Modifier;
import javassist.NotFoundException;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

/**
 * Patches a class once: the patched class gets a marker field of the delegate, and a class that has it
 * is passed on unpatched.
 */
public class AvoidDuplicatePatchingCBP extends JavassistClassBytecodeProcessor implements ProxyClassBytecodeProcessor {

  private final JavassistClassBytecodeProcessor delegate;
  private final String marker;

  public AvoidDuplicatePatchingCBP(JavassistClassBytecodeProcessor delegate) {
    this.delegate = delegate;
    this.marker = "__rebelPatched_" + delegate.getClass().getName().replaceAll("\\W", "_");
  }

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    try {
      ctClass.getDeclaredField(marker);
      return;
    } catch (NotFoundException e) {
      // not patched yet
    }
    delegate.process(cp, cl, ctClass);
    CtField field = new CtField(CtClass.booleanType, marker, ctClass);
    field.setModifiers(Modifier.PUBLIC | Modifier.STATIC | Modifier.FINAL);
    ctClass.addField(field);
  }

  public ClassBytecodeProcessor getDelegate() {
    return delegate;
  }
}
