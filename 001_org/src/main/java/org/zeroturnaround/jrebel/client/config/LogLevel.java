package org.zeroturnaround.jrebel.client.config;

/**
 * Log level of the JRebel agent, kept in jrebel.properties as <code>rebel.log</code>.
 */
public enum LogLevel {
  TRACE("trace"), INFO("info"), OFF("off");

  final String propertyValue;

  private LogLevel(String propertyValue) {
    this.propertyValue = propertyValue;
  }

  /** @return the level of the property value; {@link #INFO} for an unknown or missing value */
  public static LogLevel fromPropertyValue(String value) {
    for (LogLevel level : values()) {
      if (level.propertyValue.equalsIgnoreCase(value)) {
        return level;
      }
    }
    return INFO;
  }
}
