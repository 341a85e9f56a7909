/*
 * Ties bytecode processors and class event listeners to the lifetime of a class loader. bind wraps
 * the given object in an adapter and stores the adapter in a per-loader LoaderAttachment, which
 * the attachments map holds only through a weak reference. The attachment is kept alive by a
 * static field of a small holder class that is generated with Javassist and defined inside that
 * loader, or by the failedAttachements set when that class cannot be made. The attachment is
 * registered as the loader's destruction listener. Once it fires, each adapter of that loader
 * stops forwarding and unregisters itself the next time it is called.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ClassLoaderDestructionListener;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.support.ProxyClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.support.RestrictedClassClassPath;
import org.zeroturnaround.javarebel.integration.support.RestrictedLoaderClassPath;

/**
 * allows to attach resources to class loader
 * They will be cleaned by ClassLoaderDestructionListener logic
  */
public class ClassLoaderLocalUtil {

  /**
   * Values are weak references, so this map by itself never keeps an attachment alive; it is read
   * and written only inside getAttachment while holding the map's lock.
   */
  private static final Map<ClassLoader, WeakReference<LoaderAttachment>>
    attachments = Collections.synchronizedMap(new WeakIdentityHashMap<ClassLoader, WeakReference<LoaderAttachment>>(1));
  
  /**
   * Strong holder for attachments made on the fallback path, whose holder class could not be
   * defined; onDestroy removes them again.
   */
  private static final Set<LoaderAttachment>
    failedAttachements = Collections.synchronizedSet(new HashSet<LoaderAttachment>(1));

  /**
   * Uses the loader that loaded the processor's own class as the owner, so the binding ends when
   * that loader is destroyed.
   */
  public static ClassBytecodeProcessor bind(ClassBytecodeProcessor icbp) {
    return bind(icbp, icbp.getClass().getClassLoader());
  }

  public static ClassBytecodeProcessor bind(ClassBytecodeProcessor icbp, ClassLoader classLoader) {
    LoaderAttachment la = getAttachment(classLoader);
    
    // The attachment keeps the adapter, not the raw processor, strongly reachable, and the adapter
    // holds the attachment, so both live as long as the attachment does.
    ClassBytecodeProcessor result = new DestructibleClassBytecodeProcessorAdapter(icbp, la);
    la.addReference(result);
    return result;
  }

  public static ClassEventListener bind(ClassEventListener cel) {
    return bind(cel, cel.getClass().getClassLoader());
  }

  public static ClassEventListener bind(ClassEventListener cel, ClassLoader classLoader) {
    LoaderAttachment la = getAttachment(classLoader);
    
    ClassEventListener result = new DestructibleClassEventListenerAdapter(cel, la);
    la.addReference(result);
    return result;
  }
  
  /**
   * Looks up or creates the loader's attachment under the map's lock, so concurrent binds for one
   * loader share one attachment. A missing entry and a cleared weak reference both lead to a new
   * attachment, a new destruction listener registered through WeakUtil.weak, and a fresh map
   * entry.
   */
  private static LoaderAttachment getAttachment(ClassLoader cl) {
    synchronized (attachments) {
      WeakReference<LoaderAttachment> ref = attachments.get(cl);
      LoaderAttachment la = ref == null? null : ref.get();
      
      if (la == null) {
        la = attach(cl);
        IntegrationFactory.getInstance().addClassLoaderDestructionListener(cl, WeakUtil.<ClassLoaderDestructionListener>weak(la));
        attachments.put(cl, new WeakReference<LoaderAttachment>(la));
      }
      return la;
    }
  }

  /**
   * Never throws: any Throwable from building the holder class is logged and answered with a plain
   * attachment parked in failedAttachements, which still receives onDestroy.
   */
  private static LoaderAttachment attach(ClassLoader cl) {
    try {
      return attachWithClass(cl);
    } catch (Throwable t) {
      LoggerFactory.getLogger("Util").info("Failed to create class loader attachment");
      LoggerFactory.getLogger("Util").error(t);
      
      LoaderAttachment la = new LoaderAttachment();
      failedAttachements.add(la);
      return la;
    }
  }
  
  /**
   * Stores the attachment in the generated class's static __object field; because that class is
   * defined in cl, the attachment stays reachable for as long as cl and its classes are.
   */
  private static LoaderAttachment attachWithClass(ClassLoader cl) throws Exception {
    // defineMethod is null when the reflective lookup failed; throwing here sends attach to its
    // fallback.
    if (defineMethod == null) {
      throw new IllegalStateException("defineMethod is null");
    }
    Class<?> c = createHolderClass(cl);
    Field f = c.getDeclaredField("__object");
    f.setAccessible(true);
    
    LoaderAttachment la = new LoaderAttachment(); 
    f.set(null, la);
    return la;
  }

  private static final Method defineMethod = getDefineMethod();

  /**
   * Looks up the protected ClassLoader.defineClass(String, byte[], int, int, ProtectionDomain)
   * once and makes it accessible; any exception, including a refused setAccessible, yields null
   * instead of failing class initialisation.
   */
  private static Method getDefineMethod() {
    try {
      Method m = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class, ProtectionDomain.class);
      m.setAccessible(true);
      return m;
    } catch (Exception e) {
      return null;
    }
  }

  private static Class<?> defineClass(ClassLoader cl, String name, byte[] bytes) throws Exception {
    // Defines the whole array from offset 0 with a null protection domain.
    return (Class<?>) defineMethod.invoke(cl, name, bytes, 0, bytes.length, null);
  }
  
  private static Class<?> createHolderClass(ClassLoader cl) throws Exception {
    // A fresh ClassPool per holder that searches only the two restricted class paths, so nothing
    // is cached between calls.
    ClassPool cp = new ClassPool();
    cp.appendClassPath(new RestrictedLoaderClassPath(cl));
    cp.appendClassPath(new RestrictedClassClassPath());
    // The suffix is the loader's identity hash in hex; for example, a hash of 305419896 gives
    // "StrongReference$$$12345678". Defining that name twice in one loader raises a LinkageError,
    // which attach catches and turns into the fallback path.
    String name = "org.zeroturnaround.javarebel.ref.StrongReference$$$" + Integer.toHexString(System.identityHashCode(cl));
    CtClass ctClass = cp.makeClass(name);
    ctClass.addField(CtField.make("public static Object __object;", ctClass));
    
    byte[] bytes = ctClass.toBytecode();
    
    return defineClass(cl, name, bytes);
  }
  
  /**
   * Per-loader holder of strong references to bound adapters; it also serves as the loader's
   * destruction listener.
   */
  private static class LoaderAttachment implements ClassLoaderDestructionListener {

    final List<Object> items = Collections.synchronizedList(new ArrayList<Object>(1));
    volatile boolean destroyed = false;  
    
    public void addReference(Object o) {
      items.add(o);
    }

    /**
     * Marks the attachment destroyed, drops the adapters it held and releases it from
     * failedAttachements if it was parked there; adapters are not removed from the integration
     * here but on their next call.
     */
    public void onDestroy(ClassLoader cl) {
      destroyed = true;
      items.clear();
      
      failedAttachements.remove(this);
    }
  }

  private static class DestructibleClassBytecodeProcessorAdapter implements ClassBytecodeProcessor, ProxyClassBytecodeProcessor {
    private final ClassBytecodeProcessor cbp;
    private final LoaderAttachment la;
    private final String identity;

    public DestructibleClassBytecodeProcessorAdapter(ClassBytecodeProcessor cbp, LoaderAttachment la) {
      this.cbp = cbp;
      this.la = la;
      this.identity = MiscUtil.identityToString(this) + "[" + MiscUtil.dumpToString(cbp) + "]";
    }
    
    /**
     * After the loader is destroyed, returns the bytecode untouched and deregisters this adapter
     * from the current integration, so the wrapped processor is not called again.
     */
    public byte[] process(ClassLoader cl, String className, byte[] bytecode) {
      if (la.destroyed) {
        IntegrationFactory.getInstance().removeIntegrationProcessor(this);
        return bytecode;
      }
      return cbp.process(cl, className, bytecode);
    }
    
    @Override
    public String toString() {
      return identity;
    }

    public ClassBytecodeProcessor getDelegate() {
      return cbp;
    }
  }

  private static class DestructibleClassEventListenerAdapter implements ClassEventListener {
    private final ClassEventListener cel;
    private final LoaderAttachment la;
    private final int priority;
    private final String identity;
    
    public DestructibleClassEventListenerAdapter(ClassEventListener cel, LoaderAttachment la) {
      this.cel = cel;
      this.la = la;
      // Priority is read once here, so later changes in cel.priority() are not seen.
      this.priority = cel.priority();
      this.identity = MiscUtil.identityToString(this) + "[" + MiscUtil.dumpToString(cel) + "]";
    }

    /**
     * After destruction, removes itself from the reloader's listeners instead of forwarding the
     * event.
     */
    public void onClassEvent(int eventType, Class<?> klass) {
      if (la.destroyed) {
        ReloaderFactory.getInstance().removeClassReloadListener(this);
        return;
      }
      cel.onClassEvent(eventType, klass);
    }

    public int priority() {
      return priority;
    }
    
    @Override
    public String toString() {
      return identity;
    }
  }
}
