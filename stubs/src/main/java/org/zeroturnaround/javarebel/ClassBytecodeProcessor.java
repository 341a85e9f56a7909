/*
 * STAND-IN (stubs/) for the JRebel agent runtime: a processor the agent hands a class's bytecode to
 * before the class is defined; it returns the bytecode to define (changed or not).
 */
package org.zeroturnaround.javarebel;

public interface ClassBytecodeProcessor {

  byte[] process(ClassLoader cl, String className, byte[] bytecode);
}
