package org.zeroturnaround.jrebel.client.util;

import java.util.concurrent.Callable;

/**
 * Keeps a computed value for a given time; the initial value stands until the first computation.
 */
public class CachedValueKeeper<T> {

  private final long ttlMs;
  private final T initialValue;
  private final Callable<T> computation;
  private T value;
  private long computedAt = -1;

  public CachedValueKeeper(long ttlMs, T initialValue, Callable<T> computation) {
    this.ttlMs = ttlMs;
    this.initialValue = initialValue;
    this.value = initialValue;
    this.computation = computation;
  }

  public synchronized T get() throws Exception {
    long now = System.currentTimeMillis();
    if (computedAt < 0 || now - computedAt >= ttlMs) {
      value = computation.call();
      computedAt = now;
    }
    return value;
  }

  public synchronized void reset() {
    value = initialValue;
    computedAt = -1;
  }
}
