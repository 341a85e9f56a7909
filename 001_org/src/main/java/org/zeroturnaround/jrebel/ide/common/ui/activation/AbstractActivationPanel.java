package org.zeroturnaround.jrebel.ide.common.ui.activation;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.ui.UiColor;
import org.zeroturnaround.jrebel.ide.common.utils.Icons;
import org.zeroturnaround.jrebel.ide.common.utils.SwingUtils;

public abstract class AbstractActivationPanel extends JPanel implements
    IActivationPanel {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(AbstractActivationPanel.class);

  private static final long serialVersionUID = 4679298954889551858L;
  protected ActivationButtonActions buttonActions;

  /**
   * volatile makes a write from one thread visible to any thread that later calls
   * isUnderActivation.
   */
  protected volatile boolean underActivation;

  boolean isUnderActivation() {
    return underActivation;
  }

  void resetUnderActivationFlag() {
    underActivation = false;
  }

  public AbstractActivationPanel(ActivationButtonActions buttonActions) {
    this.buttonActions = buttonActions;
  }

  @Override
  public void showMessage(final ActivationPanelMessage message) {
    SwingUtils.safeSwingOperation(new Runnable() {
      @Override
      public void run() {
        JLabel labelMessage = getMessageLabel();
        // Only error text is logged and passed through processMessage; other types show their text
        // unchanged.
        if (ActivationPanelMessage.Type.ERROR.equals(message.getType())) {
          log.error(message.getText());
          labelMessage.setText(processMessage(message.getText()));
        } else {
          labelMessage.setText(message.getText());
        }

        // ERROR and SUCCESS re-enable the form, and IN_PROGRESS disables it. A type matching none
        // of the three keeps the previous icon, color and enabled state but still shows its text.
        if (ActivationPanelMessage.Type.ERROR.equals(message.getType())) {
          labelMessage.setIcon(Icons.ACTIVATION_RESULT_ERROR);
          labelMessage.setForeground(UiColor.MESSAGE_COLOR_ERROR);
          setFormEnabled(true);
        } else if (ActivationPanelMessage.Type.IN_PROGRESS.equals(message.getType())) {
          labelMessage.setIcon(Icons.ACTIVATION_IN_PROGRESS);
          labelMessage.setForeground(UiColor.MESSAGE_COLOR_IN_PROGRESS);
          setFormEnabled(false);
        } else if (ActivationPanelMessage.Type.SUCCESS.equals(message.getType())) {
          labelMessage.setIcon(Icons.FORM_FIELD_OK);
          labelMessage.setForeground(UiColor.MESSAGE_COLOR_OK);
          setFormEnabled(true);
        }
        // The label is made visible for every message type, so an earlier hidden state is undone
        // here.
        labelMessage.setVisible(true);
      }
    });
  }

  /**
   * Intercept the message before it is passed to user.
   */
  protected String processMessage(String message) {
    return message;
  }

  protected abstract JLabel getMessageLabel();

  public abstract void setFormEnabled(boolean state);

  @Override
  public void clearMessage() {
    SwingUtils.safeSwingOperation(new Runnable() {
      @Override
      public void run() {
        JLabel labelMessage = getMessageLabel();
        labelMessage.setIcon(null);
        // A single space keeps one line of text height, so the label does not collapse and shift
        // the layout.
        labelMessage.setText(" ");
      }
    });
  }

  protected abstract void updateButtons();

  /**
   * Only the buttons are refreshed; the message label and the form's enabled state are left as
   * they are.
   */
  public void onPanelDisplayed() {
    // update only buttons
    updateButtons();
  }
}
