package org.zeroturnaround.jrebel.ide.common.support;

/**
 * Sends a support request (the user's form and a zip of logs) to the support back-end through the requests of
 * {@link org.zeroturnaround.jrebel.ide.common.support.request}.
 */
public class SupportDataSender {

  /** The IDE the request comes from; it signs the requests with its own name. */
  public enum IDE {
    ECLIPSE, INTELLIJ, NETBEANS, JDEVELOPER
  }
}
