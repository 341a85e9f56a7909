package org.zeroturnaround.common;

/**
 * An optional value.
 */
public final class Maybe<T> {

  private final T value;

  private Maybe(T value) {
    this.value = value;
  }

  public static <T> Maybe<T> just(T value) {
    return new Maybe<T>(value);
  }

  public static <T> Maybe<T> nothing() {
    return new Maybe<T>(null);
  }

  public boolean isDefined() {
    return value != null;
  }

  public T get() {
    if (value == null) {
      throw new IllegalStateException("Maybe has no value");
    }
    return value;
  }
}
