package org.zeroturnaround.common.options;

/**
 * A typed setting: its value is null while unset.
 */
public interface IOption<T> {

  T getValue();

  T getValueOrDefault();

  void setValue(T value);
}
