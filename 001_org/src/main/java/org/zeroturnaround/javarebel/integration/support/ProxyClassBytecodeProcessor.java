package org.zeroturnaround.javarebel.integration.support;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

/**
 * A processor that wraps another one.
 */
public interface ProxyClassBytecodeProcessor {

  ClassBytecodeProcessor getDelegate();
}
