package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.zeroturnaround.jrebel.ide.common.utils.Assertions;
import org.zeroturnaround.jrebel.ide.common.utils.JHtmlLabel;
import org.zeroturnaround.jrebel.ide.common.utils.JHyperLabel;
import org.zeroturnaround.jrebel.ide.common.utils.WebLink;

/**
 * Trial without the online form: the user registers on the offline registration page and pastes the code it gives.
 */
public class JRebelTrialOfflineActivationPanel extends AbstractActivationPanel implements DocumentListener {

  private static final long serialVersionUID = 1L;

  public interface Controller {
    void onButtonActivate(JRebelTrialOfflineActivationPanel sender, String activationCode);
  }

  private final Controller controller;
  private final JTextArea textActivationCode = new JTextArea(5, 40);
  private final JHtmlLabel labelMessage = new JHtmlLabel();

  public JRebelTrialOfflineActivationPanel(Controller controller, IDEContextType ideContext, ActivationButtonActions actions) {
    super(actions);
    setName(getClass().getSimpleName());
    Assertions.assertNotNull("Controller must not be null", controller);
    this.controller = controller;

    setLayout(new BorderLayout(0, 8));
    setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
    JPanel top = new JPanel(new BorderLayout());
    top.add(new JLabel("Register for a trial on the web page below, then paste the activation code you receive."), BorderLayout.NORTH);
    JHyperLabel link = new JHyperLabel("Offline trial registration", WebLink.getOfflineRegistrationLink(ideContext));
    top.add(link, BorderLayout.SOUTH);
    add(top, BorderLayout.NORTH);
    textActivationCode.setLineWrap(true);
    textActivationCode.getDocument().addDocumentListener(this);
    add(new JScrollPane(textActivationCode), BorderLayout.CENTER);
    labelMessage.setText(" ");
    add(labelMessage, BorderLayout.SOUTH);
  }

  @Override
  protected JLabel getMessageLabel() {
    return labelMessage;
  }

  @Override
  public void setFormEnabled(boolean state) {
    textActivationCode.setEnabled(state);
    buttonActions.defaultAction.setEnabled(state && !textActivationCode.getText().trim().isEmpty());
    buttonActions.fireButtonsChangedEvent();
  }

  @Override
  protected void updateButtons() {
    buttonActions.defaultAction.assignActivateJRebel(activateListener);
    buttonActions.defaultAction.setEnabled(!textActivationCode.getText().trim().isEmpty());
    buttonActions.closeAction.hide();
    buttonActions.alternativeAction.hide();
    buttonActions.fireButtonsChangedEvent();
  }

  private final ActionListener activateListener = new ActionListener() {
    @Override
    public void actionPerformed(ActionEvent e) {
      showMessage(new ActivationPanelMessage("Activating...", ActivationPanelMessage.Type.IN_PROGRESS));
      underActivation = true;
      controller.onButtonActivate(JRebelTrialOfflineActivationPanel.this, textActivationCode.getText().trim());
    }
  };

  @Override
  public void insertUpdate(DocumentEvent e) {
    updateButtons();
  }

  @Override
  public void removeUpdate(DocumentEvent e) {
    updateButtons();
  }

  @Override
  public void changedUpdate(DocumentEvent e) {
    updateButtons();
  }
}
