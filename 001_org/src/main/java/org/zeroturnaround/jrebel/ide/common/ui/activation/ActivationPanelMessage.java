package org.zeroturnaround.jrebel.ide.common.ui.activation;

import org.zeroturnaround.jrebel.client.licensing.ActivationStatus;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;

/**
 * A message an activation panel shows: an error, an activation in progress or a success.
 */
public class ActivationPanelMessage {

  public static enum Type {
    ERROR,
    IN_PROGRESS,
    SUCCESS
  }

  private final String text;
  private final Type type;

  public ActivationPanelMessage(String text, Type type) {
    this.text = text;
    this.type = type;
  }

  /** The message of a licensing status: a pending managed activation is in progress, a timed-out or failed one an error. */
  public ActivationPanelMessage(LicensingStatus status) {
    this(status.hasActivationStatus() ? status.activationStatus.getMessage() : status.error, typeOf(status));
  }

  private static Type typeOf(LicensingStatus status) {
    if (status.isValid()) {
      return Type.SUCCESS;
    }
    ActivationStatus activation = status.activationStatus;
    if (activation != null && !activation.isTimeout() && !activation.isConfirmationEmailFailed()) {
      return Type.IN_PROGRESS;
    }
    return Type.ERROR;
  }

  public String getText() {
    return text;
  }

  public Type getType() {
    return type;
  }
}
