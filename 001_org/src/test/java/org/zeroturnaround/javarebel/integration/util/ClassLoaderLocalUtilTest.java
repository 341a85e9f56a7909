package org.zeroturnaround.javarebel.integration.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.IntegrationStandIn;
import org.zeroturnaround.javarebel.Reloader;
import org.zeroturnaround.javarebel.ReloaderFactory;

/** A processor and a listener bound to a plug-in's class loader go when the agent destroys that loader. */
public class ClassLoaderLocalUtilTest {

  @Test
  public void boundProcessorAndListenerAreRemovedWhenTheirLoaderIsDestroyed() {
    IntegrationStandIn agent = (IntegrationStandIn) IntegrationFactory.getInstance();
    Reloader reloader = ReloaderFactory.getInstance();
    ClassLoader plugin = new URLClassLoader(new URL[0]);
    ClassLoader app = getClass().getClassLoader();
    final byte[] patched = { 1 };
    final AtomicInteger events = new AtomicInteger();

    ClassBytecodeProcessor processor = ClassLoaderLocalUtil.bind(new ClassBytecodeProcessor() {
      public byte[] process(ClassLoader cl, String className, byte[] bytecode) {
        return patched;
      }
    }, plugin);
    ClassEventListener listener = ClassLoaderLocalUtil.bind(new ClassEventListener() {
      public void onClassEvent(int eventType, Class<?> klass) {
        events.incrementAndGet();
      }

      public int priority() {
        return 7;
      }
    }, plugin);
    agent.addIntegrationProcessor("Foo", processor);
    reloader.addClassReloadListener(listener);
    assertArrayEquals(patched, processor.process(app, "Foo", new byte[] { 0 }));
    listener.onClassEvent(0, String.class);
    assertEquals(1, events.get());
    assertEquals(7, listener.priority());

    agent.destroyClassLoader(plugin);
    assertArrayEquals(new byte[] { 0 }, processor.process(app, "Foo", new byte[] { 0 }));
    assertTrue(agent.getIntegrationProcessors(app, "Foo").isEmpty());
    listener.onClassEvent(0, String.class);
    assertEquals(1, events.get());
    assertTrue(reloader.getClassReloadListeners().isEmpty());
  }
}
