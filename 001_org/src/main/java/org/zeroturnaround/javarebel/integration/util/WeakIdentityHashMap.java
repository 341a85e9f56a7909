package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A map whose keys are compared by identity and held weakly: an entry goes once its key is collected.
 */
public class WeakIdentityHashMap<K, V> extends AbstractMap<K, V> {

  private final Map<IdentityWeakReference, V> map;
  private final ReferenceQueue<Object> queue = new ReferenceQueue<Object>();

  public WeakIdentityHashMap() {
    this(16);
  }

  public WeakIdentityHashMap(int initialCapacity) {
    map = new HashMap<IdentityWeakReference, V>(initialCapacity);
  }

  @Override
  public V get(Object key) {
    expunge();
    return map.get(new IdentityWeakReference(key, null));
  }

  @Override
  public boolean containsKey(Object key) {
    expunge();
    return map.containsKey(new IdentityWeakReference(key, null));
  }

  @Override
  public V put(K key, V value) {
    expunge();
    return map.put(new IdentityWeakReference(key, queue), value);
  }

  @Override
  public V remove(Object key) {
    expunge();
    return map.remove(new IdentityWeakReference(key, null));
  }

  @Override
  public void clear() {
    map.clear();
  }

  /** @return a copy of the entries whose keys are still reachable */
  @Override
  @SuppressWarnings("unchecked")
  public Set<Map.Entry<K, V>> entrySet() {
    expunge();
    Set<Map.Entry<K, V>> entries = new LinkedHashSet<Map.Entry<K, V>>();
    for (Map.Entry<IdentityWeakReference, V> e : map.entrySet()) {
      Object key = e.getKey().get();
      if (key != null) {
        entries.add(new SimpleEntry<K, V>((K) key, e.getValue()));
      }
    }
    return entries;
  }

  private void expunge() {
    Reference<?> ref;
    while ((ref = queue.poll()) != null) {
      map.remove(ref);
    }
  }

  private static class IdentityWeakReference extends WeakReference<Object> {
    private final int hash;

    IdentityWeakReference(Object key, ReferenceQueue<Object> queue) {
      super(key, queue);
      hash = System.identityHashCode(key);
    }

    @Override
    public int hashCode() {
      return hash;
    }

    @Override
    public boolean equals(Object o) {
      return this == o || o instanceof IdentityWeakReference && get() != null && get() == ((IdentityWeakReference) o).get();
    }
  }
}
