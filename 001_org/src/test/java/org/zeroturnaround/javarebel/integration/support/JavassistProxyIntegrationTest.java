package org.zeroturnaround.javarebel.integration.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.InputStream;
import java.util.List;

import javassist.ClassPool;
import javassist.CtClass;

import org.junit.After;
import org.junit.Test;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.IntegrationStandIn;
import org.zeroturnaround.javarebel.integration.util.IoUtil;

/** A javassist patch registered through JavassistProxyIntegration compiles with short class names. */
public class JavassistProxyIntegrationTest {

  public static class Greeter {
    public String greet(String name) {
      return "Hello " + name;
    }
  }

  private static final String GREETER = Greeter.class.getName();
  private final IntegrationStandIn agent = (IntegrationStandIn) IntegrationFactory.getInstance();
  private final ClassLoader app = getClass().getClassLoader();

  /** Replaces greet's body with source that names List and ArrayList without their package. */
  private static class ListGreeting extends JavassistClassBytecodeProcessor {
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
      ctClass.getDeclaredMethod("greet").setBody("{ List l = new ArrayList(); l.add(\"Hi\"); l.add($1); return l.toString(); }");
    }
  }

  /** Puts a "!" after the name each time it is applied. */
  private static class Exclaim extends JavassistClassBytecodeProcessor {
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
      ctClass.getDeclaredMethod("greet").insertBefore("$1 = $1 + \"!\";");
    }
  }

  private static byte[] greeterBytes() throws Exception {
    InputStream in = Greeter.class.getResourceAsStream("JavassistProxyIntegrationTest$Greeter.class");
    return IoUtil.getBytesAndClose(in);
  }

  /** The agent's part: runs the registered processors on Greeter and defines the result in a throw-away loader. */
  private String greetWithProcessors() throws Exception {
    byte[] bytes = greeterBytes();
    List<ClassBytecodeProcessor> processors = agent.getIntegrationProcessors(app, GREETER);
    for (ClassBytecodeProcessor processor : processors) {
      bytes = processor.process(app, GREETER, bytes);
    }
    final byte[] result = bytes;
    Class<?> greeter = new ClassLoader(null) {
      protected Class<?> findClass(String name) {
        return defineClass(name, result, 0, result.length);
      }
    }.loadClass(GREETER);
    return (String) greeter.getMethod("greet", String.class).invoke(greeter.getDeclaredConstructor().newInstance(), "Ann");
  }

  @After
  public void removeProcessors() {
    for (ClassBytecodeProcessor processor : agent.getIntegrationProcessors(app, GREETER)) {
      agent.removeIntegrationProcessor(processor);
    }
  }

  @Test
  public void patchRegisteredThroughTheProxyCompilesWithImplicitImports() throws Exception {
    ListGreeting patch = new ListGreeting();
    new JavassistProxyIntegration().addIntegrationProcessor(app, GREETER, patch);
    assertSame(patch, agent.getIntegrationProcessors(app, GREETER).get(0));
    assertEquals("[Hi, Ann]", greetWithProcessors());
  }

  @Test
  public void withoutTheProxyShortNamesDoNotCompileAndTheBytecodeIsLeftAsItWas() throws Exception {
    byte[] bytes = greeterBytes();
    assertArrayEquals(bytes, new ListGreeting().process(app, GREETER, bytes));
  }

  @Test
  public void guardPatchesAClassOnceEvenWhenItsBytecodeComesBack() throws Exception {
    JavassistProxyIntegration integration = new JavassistProxyIntegration();
    integration.addIntegrationProcessor(GREETER, new AvoidDuplicatePatchingCBP(new Exclaim()));
    integration.addIntegrationProcessor(GREETER, new AvoidDuplicatePatchingCBP(new Exclaim()));
    assertEquals("Hello Ann!", greetWithProcessors());
    integration.addIntegrationProcessor(GREETER, new Exclaim());
    assertEquals("Hello Ann!!", greetWithProcessors());
  }
}
