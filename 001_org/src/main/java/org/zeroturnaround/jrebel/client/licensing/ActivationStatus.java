package org.zeroturnaround.jrebel.client.licensing;

/**
 * State of a managed licence activation at the licence server, as told by the fault codes 12-16 of
 * the licensing API: 12 pending, 13 confirmed, 14 timed out, 15 activated, 16 confirmation e-mail failed.
 */
public class ActivationStatus {

  private static final int PENDING = 12;
  private static final int CONFIRMED = 13;
  private static final int TIMEOUT = 14;
  private static final int ACTIVATED = 15;
  private static final int CONFIRMATION_EMAIL_FAILED = 16;

  private final int code;

  private final String message;

  public ActivationStatus(int code, String message) {
    this.code = code;
    this.message = message;
  }

  public String getMessage() {
    return message;
  }

  public boolean isPending() {
    return code == PENDING;
  }

  public boolean isConfirmed() {
    return code == CONFIRMED;
  }

  public boolean isActivated() {
    return code == ACTIVATED;
  }

  public boolean isTimeout() {
    return code == TIMEOUT;
  }

  public boolean isConfirmationEmailFailed() {
    return code == CONFIRMATION_EMAIL_FAILED;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ActivationStatus)) {
      return false;
    }
    ActivationStatus other = (ActivationStatus) o;
    return code == other.code && (message == null ? other.message == null : message.equals(other.message));
  }

  @Override
  public int hashCode() {
    return code;
  }

  @Override
  public String toString() {
    return "ActivationStatus [" + code + ", '" + message + "']";
  }
}
