package org.zeroturnaround.jrebel.ide.common.ui.activation;

/**
 * A panel of the activation dialog that shows the result of what it asked for.
 */
public interface IActivationPanel {

  void showMessage(ActivationPanelMessage message);

  void clearMessage();
}
