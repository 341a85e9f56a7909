package org.zeroturnaround.javarebel.reporting.model;

/** The user and the IDE that report. */
public class UserMetadata {
  public final String rebelUser;
  public final String ide;
  public final String ideProduct;
  public final String ideVersion;
  public final String idePluginVersion;

  public UserMetadata(String rebelUser, String ide, String ideProduct, String ideVersion, String idePluginVersion) {
    this.rebelUser = rebelUser;
    this.ide = ide;
    this.ideProduct = ideProduct;
    this.ideVersion = ideVersion;
    this.idePluginVersion = idePluginVersion;
  }
}
