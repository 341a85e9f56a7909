/*
 * Builds a Swing form for a trial sign-up and passes the user's data to a Controller. The form
 * collects first name, last name, email, phone and company, plus a license-agreement checkbox.
 * Each text field has an input verifier. A per-field document listener re-runs that verifier on
 * every edit, sets an OK or invalid icon next to the field, and recomputes whether the default
 * button is enabled. That button runs buttonStartTrialActionPerformed, which trims the fields,
 * shows an in-progress message and calls the controller. processMessage turns raw message text
 * into user-facing text and flags the matching field as invalid.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.TrialRegistrationFormData;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.ui.EmailFormFieldVerifier;
import org.zeroturnaround.jrebel.ide.common.ui.PhoneFormFieldVerifier;
import org.zeroturnaround.jrebel.ide.common.ui.TextFormFieldVerifier;
import org.zeroturnaround.jrebel.ide.common.utils.Assertions;
import org.zeroturnaround.jrebel.ide.common.utils.Icons;
import org.zeroturnaround.jrebel.ide.common.utils.JHtmlLabel;
import org.zeroturnaround.jrebel.ide.common.utils.WebLink;

/**
 * Swing panel for the trial form; the button state comes from the inherited buttonActions, which
 * updateButtons reconfigures after every relevant change.
 */
public class JRebelTrialOnlineActivationPanel extends AbstractActivationPanel {
  private static final long serialVersionUID = -2713450486561702088L;

  /**
   * Used only for debug traces of the two user actions the panel forwards to the controller.
   */
  private static final Log log = JRebelClientAdapter.getInstance().
      getLogger(JRebelTrialOnlineActivationPanel.class);

  /**
   * Controller provides interactions that happen on this panel
   */
  public interface Controller {
    /**
     * Invoked when the start button is pressed, with already-trimmed field values; by then the
     * panel has already shown an "Activating..." message.
     */
    void onButtonStartTrial_async(JRebelTrialOnlineActivationPanel sender,
                                  TrialRegistrationFormData formData);

    /**
     * Invoked when the agreement link label is clicked, with the license-agreement link constant
     * as url.
     */
    void onUserOpensLicenseAgreement(JRebelTrialOnlineActivationPanel sender, String url);
  }

  /**
   * Never null: the constructor asserts this before storing it.
   */
  private final Controller controller;
  /**
   * May be null; when it and its license are present, the license GUID is sent with the form data,
   * otherwise null is sent.
   */
  private final LicensingStatus licensingStatus;

  public JRebelTrialOnlineActivationPanel(Controller controller,
                                          LicensingStatus status,
                                          ActivationButtonActions actions) {
    super(actions);

    setName(this.getClass().getSimpleName());

    // The check runs after the superclass constructor, so a null controller is rejected only after
    // super(actions) has completed.
    Assertions.assertNotNull("Controller must not be null", controller);
    this.controller = controller;
    this.licensingStatus = status;

    // Must run first: every field, label and panel used below is null until initComponents creates
    // it.
    initComponents();
    // Replaces the "<html>Error</html>" placeholder set in initComponents, so no error text is
    // visible when the form first appears.
    labelMessage.setText("   ");

    // Verifiers must be set before the listeners below and before validateFields runs, because
    // both call getInputVerifier() without a null check.
    textFieldFirstName.setInputVerifier(new TextFormFieldVerifier());
    textFieldLastName.setInputVerifier(new TextFormFieldVerifier());
    textFieldEmail.setInputVerifier(new EmailFormFieldVerifier());
    textFieldPhone.setInputVerifier(new PhoneFormFieldVerifier());
    textFieldCompany.setInputVerifier(new TextFormFieldVerifier());

    // Links one field to its status label: any document change re-verifies the field, swaps the
    // icon and refreshes the buttons.
    class FieldListener implements DocumentListener {
      private final JComponent component;
      private final JLabel statusIndicator;

      FieldListener(JComponent component, JLabel statusIndicator) {
        this.component = component;
        this.statusIndicator = statusIndicator;
      }

      /**
       * Runs the field's own verifier, so the icon reflects the same rule validateFields uses. It
       * then calls updateButtons so the default button tracks the whole form, not just this field.
       */
      private void updateIcon() {
        if (component.getInputVerifier().verify(component)) {
          statusIndicator.setIcon(Icons.FORM_FIELD_OK);
        } else {
          statusIndicator.setIcon(Icons.FORM_FIELD_INVALID);
        }
        updateButtons();
      }

      /**
       * Insert, remove and attribute changes are all handled the same way, so typing, deleting or
       * pasting each triggers a re-check.
       */
      @Override
      public void insertUpdate(final DocumentEvent e) {
        updateIcon();
      }

      @Override
      public void removeUpdate(final DocumentEvent e) {
        updateIcon();
      }

      @Override
      public void changedUpdate(final DocumentEvent e) {
        updateIcon();
      }
    }

    // Listeners are attached before the pre-fill below, so setting the name texts fires them and
    // sets the first two icons and the button state right away.
    textFieldFirstName.getDocument().addDocumentListener(new FieldListener(textFieldFirstName, labelStateName));
    textFieldLastName.getDocument().addDocumentListener(new FieldListener(textFieldLastName, labelStateSurname));
    textFieldEmail.getDocument().addDocumentListener(new FieldListener(textFieldEmail, labelStateEmail));
    textFieldPhone.getDocument().addDocumentListener(new FieldListener(textFieldPhone, labelStatePhone));
    textFieldCompany.getDocument().addDocumentListener(new FieldListener(textFieldCompany, labelStateCompany));

    // Only the first and last name from the pre-filled data are copied into fields; email, phone
    // and company start empty and keep a blank status label until edited.
    TrialRegistrationFormData formData = TrialRegistrationFormData.preFilled();
    textFieldFirstName.setText(formData.getFirstName());
    textFieldLastName.setText(formData.getLastName());

    doLayout();
  }


  /**
   * Blank or null input yields "". A message containing the quoted word revalidate is matched
   * against field keys in this order: first_name, last_name, phone, organization, email. The first
   * match marks that field's icon invalid and returns a fixed hint. For example, a revalidate
   * message naming "email" and containing "already used" returns the already-used text. A
   * revalidate message matching no key falls through to the later checks.
   */
  @Override
  protected String processMessage(final String message) {
    if (StringUtils.isBlank(message)) {
      return "";
    }
    // first_name is matched as a plain substring, while the other keys are matched only with
    // surrounding double quotes.
    if (message.contains("\"revalidate\"")) {
      if (message.contains("first_name")) {
        labelStateName.setIcon(Icons.FORM_FIELD_INVALID);
        return "Please provide your first name.";
      } else if (message.contains("\"last_name\"")) {
        labelStateSurname.setIcon(Icons.FORM_FIELD_INVALID);
        return "Please provide your last name.";
      } else if (message.contains("\"phone\"")) {
        labelStatePhone.setIcon(Icons.FORM_FIELD_INVALID);
        return "Please provide your phone number.";
      } else if (message.contains("\"organization\"")) {
        labelStateCompany.setIcon(Icons.FORM_FIELD_INVALID);
        return "Please specify your organization name.";
      } else if (message.contains("\"email\"")) {
        labelStateEmail.setIcon(Icons.FORM_FIELD_INVALID);
        // Within the email case, the "already used" text picks the more specific hint; any other
        // email complaint gets the generic invalid-address hint.
        if (message.contains("already used")) {
          return "This email has already been used for a trial license.";
        }
        return "Please provide a valid email address.";
      }
    }
    // Any remaining message that mentions Exception is replaced with a generic retry text; all
    // other messages are returned unchanged.
    if (message.contains("Exception")) {
      return "Connection failed, please try again.";
    }
    return message;
  }

  @Override
  protected JLabel getMessageLabel() {
    return labelMessage;
  }

  @SuppressWarnings({"unchecked", "Duplicates"})
  private void initComponents() {
    labelFillOutFormToStart = new JLabel();
    labelFirstName = new JLabel();
    labelLastName = new JLabel();
    labelEmail = new JLabel();
    labelPhone = new JLabel();
    labelCompany = new JLabel();
    textFieldFirstName = new JFormattedTextField();
    textFieldLastName = new JFormattedTextField();
    textFieldEmail = new JFormattedTextField();
    textFieldPhone = new JFormattedTextField();
    textFieldCompany = new JFormattedTextField();
    labelStateName = new JLabel();
    labelStateSurname = new JLabel();
    labelStateEmail = new JLabel();
    labelStatePhone = new JLabel();
    labelStateCompany = new JLabel();
    jPanel1 = new JPanel();
    labelTextThatUserAgree = new JLabel();
    checkBoxAgreed = new JCheckBox();
    // filler1 can grow to 32767 wide and gets weightx 1000 in jPanel1, so it takes the spare width
    // and keeps the checkbox and link packed to the left. filler2 does the same vertically in row
    // 8.
    filler1 = new Box.Filler(new Dimension(0, 0), new Dimension(0, 0), new Dimension(32767, 0));
    filler2 = new Box.Filler(new Dimension(0, 0), new Dimension(0, 0), new Dimension(0, 32767));
    jPanel2 = new JPanel();
    labelMessage = new JHtmlLabel();

    // The requested 480x360 size is a preference only; GridBagLayout still sizes cells from their
    // contents and padding.
    setPreferredSize(new Dimension(480, 360));
    setLayout(new GridBagLayout());

    labelFillOutFormToStart.setFont(new Font("Lucida Grande", Font.BOLD, 13)); // NOI18N
    labelFillOutFormToStart.setText("Get started with a free 14-day JRebel Trial.");
    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    // Spans columns 0 and 1, so the heading lines up over both the labels and the fields.
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(8, 16, 0, 16);
    add(labelFillOutFormToStart, gridBagConstraints);

    labelFirstName.setText("First name");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.insets = new Insets(0, 16, 8, 8);
    add(labelFirstName, gridBagConstraints);

    labelLastName.setText("Last name");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 3;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.insets = new Insets(0, 16, 8, 8);
    add(labelLastName, gridBagConstraints);

    labelEmail.setText("Email");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 4;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.insets = new Insets(0, 16, 8, 8);
    add(labelEmail, gridBagConstraints);

    labelPhone.setText("Phone");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 5;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.insets = new Insets(0, 16, 8, 8);
    add(labelPhone, gridBagConstraints);

    labelCompany.setText("Company");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 6;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.insets = new Insets(0, 16, 8, 8);
    add(labelCompany, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    // ipadx 349 adds 349 pixels to the field's minimum width. With fill HORIZONTAL, this keeps
    // column 1 wide even when the fields are empty.
    gridBagConstraints.ipadx = 349;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(0, 0, 8, 8);
    add(textFieldFirstName, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 3;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.ipadx = 349;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(0, 0, 8, 8);
    add(textFieldLastName, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 4;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.ipadx = 349;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(0, 0, 8, 8);
    add(textFieldEmail, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 5;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.ipadx = 349;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(0, 0, 8, 8);
    add(textFieldPhone, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 6;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.ipadx = 349;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(0, 0, 8, 8);
    add(textFieldCompany, gridBagConstraints);

    labelStateName.setHorizontalAlignment(SwingConstants.LEFT);
    // A single space keeps the status label non-empty before any icon is assigned by FieldListener
    // or processMessage.
    labelStateName.setText(" ");
    labelStateName.setToolTipText("");
    labelStateName.setVerticalAlignment(SwingConstants.TOP);
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 2;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    // ipadx 16 reserves horizontal room in column 2 for the status icon.
    gridBagConstraints.ipadx = 16;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    add(labelStateName, gridBagConstraints);

    labelStateSurname.setHorizontalAlignment(SwingConstants.LEFT);
    labelStateSurname.setText(" ");
    labelStateSurname.setVerticalAlignment(SwingConstants.TOP);
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 2;
    gridBagConstraints.gridy = 3;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.ipadx = 16;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    add(labelStateSurname, gridBagConstraints);

    labelStateEmail.setHorizontalAlignment(SwingConstants.LEFT);
    labelStateEmail.setText(" ");
    labelStateEmail.setVerticalAlignment(SwingConstants.TOP);
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 2;
    gridBagConstraints.gridy = 4;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.ipadx = 16;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    add(labelStateEmail, gridBagConstraints);

    labelStatePhone.setHorizontalAlignment(SwingConstants.LEFT);
    labelStatePhone.setText(" ");
    labelStatePhone.setVerticalAlignment(SwingConstants.TOP);
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 2;
    gridBagConstraints.gridy = 5;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.ipadx = 16;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    add(labelStatePhone, gridBagConstraints);

    labelStateCompany.setHorizontalAlignment(SwingConstants.LEFT);
    labelStateCompany.setText(" ");
    labelStateCompany.setVerticalAlignment(SwingConstants.TOP);
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 2;
    gridBagConstraints.gridy = 6;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.ipadx = 16;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    add(labelStateCompany, gridBagConstraints);

    jPanel1.setLayout(new GridBagLayout());

    // The href in the HTML is not followed; clicks are handled only by the mouse listener below,
    // which passes the agreement link to the controller.
    labelTextThatUserAgree.setText("<html><a href=\"ugu\">the License Agreement</a></html>");
    labelTextThatUserAgree.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent evt) {
        labelTextThatUserAgreeMouseClicked(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 0;
    jPanel1.add(labelTextThatUserAgree, gridBagConstraints);

    // The checkbox text and the link label sit in columns 0 and 1 of jPanel1, so together they
    // read as one sentence.
    checkBoxAgreed.setText("I agree with the terms & conditions of");
    // Ticking or unticking the box recomputes the button state, since agreement is part of
    // validateFields.
    checkBoxAgreed.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        checkBoxAgreedActionPerformed(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    jPanel1.add(checkBoxAgreed, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 2;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.weightx = 1000.0;
    jPanel1.add(filler1, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 7;
    gridBagConstraints.gridwidth = 3;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    // The agreement row spans all three columns, so its left edge aligns with the field labels
    // through the same 16-pixel inset.
    gridBagConstraints.insets = new Insets(6, 16, 16, 16);
    add(jPanel1, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 8;
    gridBagConstraints.weighty = 1000.0;
    add(filler2, gridBagConstraints);

    jPanel2.setLayout(new BorderLayout());

    // Red-tinted text for messages; the placeholder text set here is cleared in the constructor.
    labelMessage.setForeground(new Color(255, 102, 102));
    labelMessage.setText("<html>Error</html>");
    jPanel2.add(labelMessage, BorderLayout.CENTER);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.gridwidth = 3;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    // The message panel spans all three columns with no right inset, giving long messages the full
    // width.
    gridBagConstraints.insets = new Insets(12, 16, 12, 0);
    add(jPanel2, gridBagConstraints);
  }

  @Override
  protected void updateButtons() {
    buttonActions.defaultAction.assignActivateJRebel(activateJRebelButtonListener);
    buttonActions.defaultAction.setEnabled(validateFields());

    buttonActions.closeAction.hide();
    buttonActions.alternativeAction.hide();
    buttonActions.fireButtonsChangedEvent();
  }

  /**
   * Forwards the click to the controller with the fixed agreement link; the panel opens nothing
   * itself.
   */
  private void labelTextThatUserAgreeMouseClicked(MouseEvent evt) {
    log.debug("JRebelTrialActivationPanel onUserOpensLicenseAgreement");
    controller.onUserOpensLicenseAgreement(this, WebLink.JREBEL_EULA);
  }

  /**
   * Collects trimmed values, so leading or trailing spaces never reach the controller. The GUID is
   * null when either the status or its license is missing.
   */
  private void buttonStartTrialActionPerformed(ActionEvent evt) {
    TrialRegistrationFormData formData = new TrialRegistrationFormData(
        textFieldFirstName.getText().trim(),
        textFieldLastName.getText().trim(),
        textFieldEmail.getText().trim(),
        textFieldPhone.getText().trim(),
        textFieldCompany.getText().trim(),
        licensingStatus != null && licensingStatus.license != null ? licensingStatus.license.getGuid() : null
    );
    log.debug("JRebelTrialActivationPanel onButtonStartTrial_async with data: " + formData.toString());
    // The in-progress message is shown before the controller is called, so it is already visible
    // while the controller handles the request.
    showMessage(new ActivationPanelMessage("Activating...", ActivationPanelMessage.Type.IN_PROGRESS));
    controller.onButtonStartTrial_async(this, formData);
  }

  /**
   * Kept in a field so that updateButtons assigns the same listener instance on every call.
   */
  private final ActionListener activateJRebelButtonListener = new ActionListener() {
    @Override
    public void actionPerformed(ActionEvent evt) {
      buttonStartTrialActionPerformed(evt);
    }
  };

  /**
   * Only refreshes the button state; the checkbox value itself is read later by validateFields.
   */
  private void checkBoxAgreedActionPerformed(ActionEvent evt) {
    updateButtons();
  }
  /**
   * All of these are created in initComponents and are null before it runs.
   */
  private JCheckBox checkBoxAgreed;
  private Box.Filler filler1;
  private Box.Filler filler2;
  private JPanel jPanel1;
  private JPanel jPanel2;
  private JLabel labelCompany;
  private JLabel labelEmail;
  private JLabel labelFillOutFormToStart;
  private JLabel labelFirstName;
  private JLabel labelLastName;
  private JHtmlLabel labelMessage;
  private JLabel labelPhone;
  private JLabel labelStateCompany;
  private JLabel labelStateEmail;
  private JLabel labelStateName;
  private JLabel labelStatePhone;
  private JLabel labelStateSurname;
  private JLabel labelTextThatUserAgree;
  private JFormattedTextField textFieldCompany;
  private JFormattedTextField textFieldEmail;
  private JFormattedTextField textFieldFirstName;
  private JFormattedTextField textFieldLastName;
  private JFormattedTextField textFieldPhone;

  /**
   * Returns true only if all five verifiers pass and the agreement box is ticked. The && chain
   * stops at the first failing check, so later verifiers are skipped.
   */
  private boolean validateFields() {
    return
        textFieldFirstName.getInputVerifier().verify(textFieldFirstName) &&
            textFieldLastName.getInputVerifier().verify(textFieldLastName) &&
            textFieldEmail.getInputVerifier().verify(textFieldEmail) &&
            textFieldPhone.getInputVerifier().verify(textFieldPhone) &&
            textFieldCompany.getInputVerifier().verify(textFieldCompany) &&
            checkBoxAgreed.isSelected()
        ;
  }

  @Override
  public void setFormEnabled(boolean state) {
    textFieldFirstName.setEnabled(state);
    textFieldLastName.setEnabled(state);
    textFieldEmail.setEnabled(state);
    textFieldPhone.setEnabled(state);
    textFieldCompany.setEnabled(state);
    buttonActions.defaultAction.setEnabled(state ? validateFields() : false);
    buttonActions.fireButtonsChangedEvent();
  }

}
