package org.zeroturnaround.jrebel.client.config;

import org.zeroturnaround.common.options.IOption;

/**
 * An option kept among the custom properties of a {@link JRebelConfiguration}.
 * A system property of the same name wins, as in {@link JRebelConfiguration#getCustomProperty(String)}.
 */
public class CustomPropertyOption {

  public static IOption<Boolean> boolWithDefault(final JRebelConfiguration config, final String key, final boolean defaultValue) {
    return new IOption<Boolean>() {
      public Boolean getValue() {
        String value = config.getCustomProperty(key);
        return value == null ? null : Boolean.valueOf(value);
      }

      public Boolean getValueOrDefault() {
        Boolean value = getValue();
        return value == null ? defaultValue : value;
      }

      public void setValue(Boolean value) {
        if (value == null) {
          config.removeCustomProperty(key);
          return;
        }
        Property existing = null;
        synchronized (config.getCustomProperties()) {
          for (Property property : config.getCustomProperties()) {
            if (property.getKey().equals(key)) {
              existing = property;
            }
          }
        }
        if (existing != null) {
          existing.setValue(value.toString());
        }
        else {
          config.addCustomProperty(key, value.toString());
        }
      }
    };
  }
}
