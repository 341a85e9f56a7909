package org.zeroturnaround.common.options;

/**
 * An option seen through a conversion of another: {@link #apply} reads, {@link #unapply} writes back.
 * A null value stays null both ways.
 */
public abstract class ComputedOption<T, S> implements IOption<T> {

  private final IOption<S> option;

  public ComputedOption(IOption<S> option) {
    this.option = option;
  }

  public abstract T apply(S value);

  public abstract S unapply(T value);

  public T getValue() {
    S value = option.getValue();
    return value == null ? null : apply(value);
  }

  public T getValueOrDefault() {
    S value = option.getValueOrDefault();
    return value == null ? null : apply(value);
  }

  public void setValue(T value) {
    option.setValue(value == null ? null : unapply(value));
  }
}
