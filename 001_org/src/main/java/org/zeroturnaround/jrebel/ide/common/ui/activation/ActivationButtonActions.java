package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The buttons of the activation dialog as the shown panel sets them: the default action (activate), the close action
 * and an alternative action, plus Cancel when the dialog can be cancelled.
 */
public class ActivationButtonActions {

  public static interface Listener {
    /** The text, visibility or enabling of an action changed: the dialog updates its buttons. */
    void onButtonsChanged();
  }

  public static class ButtonAction implements ActionListener {
    private volatile String text = "";
    private volatile ActionListener listener;
    private volatile boolean enabled;
    private volatile boolean visible;

    public void assign(String text, ActionListener listener) {
      this.text = text;
      this.listener = listener;
      visible = true;
    }

    public void assignActivateJRebel(ActionListener listener) {
      assign("Activate JRebel", listener);
    }

    public void assignChangeLicense(ActionListener listener) {
      assign("Change license", listener);
    }

    public void setEnabled(boolean enabled) {
      this.enabled = enabled;
    }

    public void hide() {
      visible = false;
    }

    public String getText() {
      return text;
    }

    public boolean isEnabled() {
      return enabled;
    }

    public boolean isVisible() {
      return visible;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      ActionListener l = listener;
      if (visible && enabled && l != null) {
        l.actionPerformed(e);
      }
    }
  }

  public final ButtonAction defaultAction = new ButtonAction();
  public final ButtonAction closeAction = new ButtonAction();
  public final ButtonAction alternativeAction = new ButtonAction();

  private final boolean cancelable;
  private final Listener listener;
  private final ActionListener cancelListener;

  /**
   * @param cancelable whether the dialog offers Cancel
   * @param listener hears every change of the actions
   * @param cancelListener what Cancel does
   */
  public ActivationButtonActions(boolean cancelable, Listener listener, ActionListener cancelListener) {
    this.cancelable = cancelable;
    this.listener = listener;
    this.cancelListener = cancelListener;
  }

  public boolean isCancelable() {
    return cancelable;
  }

  public ActionListener getCancelListener() {
    return cancelListener;
  }

  public void fireButtonsChangedEvent() {
    listener.onButtonsChanged();
  }
}
