package org.zeroturnaround.javarebel.reporting.model;

/** The JRebel core that reports. */
public class JRebelMetadata {
  public final String core;
  public final String version;
  public final String logLevel;
  public final String buildDate;

  public JRebelMetadata(String core, String version, String logLevel, String buildDate) {
    this.core = core;
    this.version = version;
    this.logLevel = logLevel;
    this.buildDate = buildDate;
  }
}
