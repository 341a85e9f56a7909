package org.zeroturnaround.javarebel.reporting.model.impl;

/** The licence has no e-mail, so the registration message has no id. */
public class NoEmailException extends RuntimeException {
  public NoEmailException() {
    super("The license has no e-mail address");
  }
}
