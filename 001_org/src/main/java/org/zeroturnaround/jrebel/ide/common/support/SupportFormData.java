package org.zeroturnaround.jrebel.ide.common.support;

/**
 * What the user entered in the support form.
 */
public class SupportFormData {

  private final String email;
  private final String comment;

  public SupportFormData(String email, String comment) {
    this.email = email;
    this.comment = comment;
  }

  public String getEmail() {
    return email;
  }

  public String getComment() {
    return comment;
  }
}
