package org.zeroturnaround.common.options;

import java.io.File;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A setting stored under a key of a {@link Properties}, with a default and change listeners.
 */
public abstract class Option<T> implements IOption<T> {

  private final String name;
  private final T defaultValue;
  private final List<IValueChangedListener<T>> listeners = new CopyOnWriteArrayList<IValueChangedListener<T>>();
  private volatile T value;
  private boolean writeDefault;

  protected Option(String name, T defaultValue) {
    this.name = name;
    this.defaultValue = defaultValue;
  }

  /** Parses the text stored in the properties; null if it is not a value of this option. */
  protected abstract T parse(String text);

  protected String format(T value) {
    return String.valueOf(value);
  }

  public static Option<File> file(String name) {
    return fileWithDefault(name, null);
  }

  /** A file option whose default is saved too while no value is set. */
  public static Option<File> fileWithDefaultForceSave(String name, File defaultValue) {
    Option<File> option = fileWithDefault(name, defaultValue);
    option.setWriteDefault(true);
    return option;
  }

  private static Option<File> fileWithDefault(String name, File defaultValue) {
    return new Option<File>(name, defaultValue) {
      @Override protected File parse(String text) {
        return text.length() == 0 ? null : new File(text);
      }

      @Override protected String format(File value) {
        return value.getPath();
      }
    };
  }

  public static Option<Integer> intWithDefault(String name, Integer defaultValue) {
    return new Option<Integer>(name, defaultValue) {
      @Override protected Integer parse(String text) {
        try {
          return Integer.valueOf(text);
        }
        catch (NumberFormatException e) {
          return null;
        }
      }
    };
  }

  public static Option<Boolean> boolWithDefault(String name, Boolean defaultValue) {
    return new Option<Boolean>(name, defaultValue) {
      @Override protected Boolean parse(String text) {
        return Boolean.valueOf(text);
      }
    };
  }

  public static Option<String> stringWithDefault(String name, String defaultValue) {
    return new Option<String>(name, defaultValue) {
      @Override protected String parse(String text) {
        return text;
      }
    };
  }

  /** @return the key of this option */
  public String getName() {
    return name;
  }

  public T getValue() {
    return value;
  }

  public T getValueOrDefault() {
    T v = value;
    return v != null ? v : defaultValue;
  }

  public void setValue(T newValue) {
    T old = value;
    value = newValue;
    if (old == null ? newValue != null : !old.equals(newValue)) {
      for (IValueChangedListener<T> listener : listeners) {
        listener.valueChanged(this);
      }
    }
  }

  /** Whether the default is saved while no value is set. */
  public void setWriteDefault(boolean writeDefault) {
    this.writeDefault = writeDefault;
  }

  public void addValueChangedListener(IValueChangedListener<T> listener) {
    listeners.add(listener);
  }

  public void saveIn(Properties props) {
    T v = writeDefault ? getValueOrDefault() : value;
    if (v != null) {
      props.setProperty(name, format(v));
    }
  }

  public void loadFrom(Properties props) {
    String text = props.getProperty(name);
    setValue(text == null ? null : parse(text.trim()));
  }
}
