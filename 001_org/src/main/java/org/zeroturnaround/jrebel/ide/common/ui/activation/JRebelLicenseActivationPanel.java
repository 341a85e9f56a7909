/*
 * Builds the license activation form, which offers three ways to activate: pasting an activation
 * code, picking a license file, or connecting to a license server URL with an optional email. The
 * constructor asks the Controller for initial Data, fills the fields and status text from it and
 * from the LicensingStatus, and only then attaches document listeners. From then on, every edit or
 * radio change calls updateButtons, which rebuilds a Data snapshot via fillData, validates it for
 * the chosen Mode and enables or relabels the shared default button. Pressing that button checks
 * the agreement box, stores the agreement flag and passes the snapshot to
 * Controller.onButtonActivate_async.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import java.util.Locale;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;

import org.zeroturnaround.jrebel.client.licensing.ActivationStatus;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.TrialRegistrationFormData;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.ide.common.ui.EmailFormFieldVerifier;
import org.zeroturnaround.jrebel.ide.common.ui.UiColor;
import org.zeroturnaround.jrebel.ide.common.ui.WatermarkTextField;
import org.zeroturnaround.jrebel.ide.common.utils.Assertions;
import org.zeroturnaround.jrebel.ide.common.utils.Icons;
import org.zeroturnaround.jrebel.ide.common.utils.JHtmlLabel;
import org.zeroturnaround.jrebel.ide.common.utils.JHyperLabel;
import org.zeroturnaround.jrebel.ide.common.utils.LicenseUtils;
import org.zeroturnaround.jrebel.ide.common.utils.ObjectUtils;
import org.zeroturnaround.jrebel.ide.common.utils.SwingUtils;
import org.zeroturnaround.jrebel.ide.common.utils.WebLink;

/**
 * Implements DocumentListener itself so one instance can listen to all four text fields and route
 * every edit to updateButtons.
 */
public class JRebelLicenseActivationPanel extends AbstractActivationPanel implements DocumentListener {
  
  private static final long serialVersionUID = -6630273551065963102L;
  
  /**
   * Which input section is active; fillFromData maps it to a radio button, and fillData maps the
   * selected radio back to it.
   */
  public static enum Mode {
    ACTIVATION_CODE,
    LICENSE_FILE,
    LICENSE_SERVER
  }
  
  /**
   * Callbacks to the owner of the panel: getInitialData is read once in the constructor and must
   * not return null, activation is handed off with a Data snapshot, and getIDEContext is asked on
   * every agreement check.
   */
  public static interface Controller {
    Data getInitialData();

    void onButtonCancel(JRebelLicenseActivationPanel activationPanel);

    void onButtonActivate_async(JRebelLicenseActivationPanel activationPanel, Data data);

    IDEContextType getIDEContext();
  }
  
  /**
   * Shared by all panels; used only in the license server branch of updateButtons to check a
   * non-empty email.
   */
  private static final EmailFormFieldVerifier emailVerifier = new EmailFormFieldVerifier();
  
  /**
   * Immutable snapshot of the form. Mode is required, and the other values may be null: the String
   * getters turn null into an empty string, but getLicenseFile returns null as it is.
   */
  public static class Data {
    private final Mode mode;
    private final String activationCodeText;
    private final File licenseFile;
    private final String licenseServerAddress;
    private final String email;

    public Mode getMode() {
      return mode;
    }

    public String getActivationCodeText() {
      return ObjectUtils.notNullable(activationCodeText, "");
    }

    public File getLicenseFile() {
      return licenseFile;
    }

    public String getLicenseServerAddress() {
      return ObjectUtils.notNullable(licenseServerAddress, "");
    }
    
    public String getEmail() {
      return ObjectUtils.notNullable(email, "");
    }
    
    /**
     * The assertion rejects a null mode; the other arguments are stored as given, with no trimming
     * or checks.
     */
    public Data(Mode mode, String activationCodeText, File licenseFile, String licenseServerAddress, String email) {
      Assertions.assertNotNull("Mode must not be null", mode);
      this.mode = mode;
      this.activationCodeText = activationCodeText;
      this.licenseFile = licenseFile;
      this.licenseServerAddress = licenseServerAddress;
      this.email = email;
    }
    
    /**
     * Masks a value for logging, keeping only its length; for example "abcd" becomes "<Presented 4
     * char(s)>", null becomes "<null>" and "" becomes "<empty>".
     */
    private String sensitive(String text) {
      if (text == null)
        return "<null>";
      else if (text.isEmpty())
        return "<empty>";
      else
        return "<Presented " + text.length() + " char(s)>";
    }
    
    /**
     * The activation code and email are masked through sensitive, while the license file and
     * server address are printed in full.
     */
    @Override
    public String toString() {
      return new StringBuilder()
      .append("Data[mode=").append(mode).append(",")
      .append("activationCodeText=").append(sensitive(activationCodeText)).append(",")
      .append("licenseFile=").append(licenseFile).append(",")
      .append("licenseServerAddress=").append(licenseServerAddress).append(",")
      .append("email=").append(sensitive(email)).append(']')
      .toString();
    }
  }
  
  /**
   * Set once in the constructor; receives the activation hand-off and answers the IDE context used
   * for the agreement checks.
   */
  private final Controller controller;
  /**
   * Status given at construction; updateButtons reads it each time to decide between the activate
   * label and the change-license label on the default button.
   */
  private final LicensingStatus licensingStatus;
  /**
   * Compared by string equality in the checkbox handler, so the text set in
   * buttonActivateJRebelActionPerformed and the text checked there must stay identical.
   */
  private static final String EULA_MESSAGE = "<html>You need to accept the License Agreement.</html>";

  /**
   * Persists the agreement choice only in IDE contexts that show the agreement; in other contexts
   * the call does nothing.
   */
  private void setSavedEULAFlag(boolean flag) {
    if (isEulaRequired()) {
      JRebelClientSettings.setEulaFlag(flag);
    }
  }
  
  /**
   * Defaults to true when no agreement is required, so in those contexts the hidden checkbox
   * starts selected and never blocks activation.
   */
  private boolean getSavedEULAflag() {
    boolean result = true;
    if (isEulaRequired()) {
      result = JRebelClientSettings.getEulaFlag();
    }
    return result;
  }

  /**
   * Creates new form JRebelLicenseActivationPanel
   */
  public JRebelLicenseActivationPanel(final Controller controller, LicensingStatus licensingStatus, ActivationButtonActions buttonActions) {
    // The inherited buttonActions are used later by updateButtons and setFormEnabled to drive the
    // shared dialog buttons.
    super(buttonActions);
    
    this.setName(getClass().getSimpleName());
    
    Assertions.assertNotNull("Controller must not be null", controller);
    // Initial data is fetched before the fields exist and is applied after initComponents by
    // fillFromData.
    Data initialData = controller.getInitialData(); 
    Assertions.assertNotNull("Data must not be null", initialData);
    this.controller = controller;
    this.licensingStatus = licensingStatus;
    
    // Must run before anything below, because all component fields are null until initComponents
    // creates them.
    initComponents();
    // A second listener next to the one from initComponents: toggling the box both re-validates
    // the buttons and may clear the agreement message.
    checkBoxAgreeTermsAndConditions.addActionListener(new ActionListener() {
      
      @Override
      public void actionPerformed(ActionEvent e) {
        updateButtons();
      }
    });
    
    // setSelected does not fire ActionEvents, so the listeners above do not run for this initial
    // value.
    checkBoxAgreeTermsAndConditions.setSelected(getSavedEULAflag());
    
    // The agreement row is shown only in the contexts where isEulaRequired is true; elsewhere the
    // checkbox stays preselected by getSavedEULAflag.
    panelShowJREBELULA.setVisible(isEulaRequired());
    
    // Blank placeholder text keeps the label's height in the layout; fillFromData may replace it
    // right away.
    labelError.setText("   ");

    boolean enableLS3 = true;

    textFieldEmail.setVisible(true);

    // Listeners are attached only after the fields are filled, so the setText calls inside
    // fillFromData do not trigger updateButtons while the panel is half built.
    fillFromData(initialData, licensingStatus);
    textActivationCode.getDocument().addDocumentListener(this);
    textFieldEmail.getDocument().addDocumentListener(this);
    textFieldLicenseServerAddress.getDocument().addDocumentListener(this);
    textFilePath.getDocument().addDocumentListener(this);
  }
  
  /**
   * On each display, re-enables only the section of the selected radio, since
   * setFormEnabled(false) may have disabled every input.
   */
  @Override
  public void onPanelDisplayed() {
    super.onPanelDisplayed();
    updateActiveSection(true);
  }
  
  /**
   * Names labelError as the label this panel uses for its status messages.
   */
  @Override
  protected JLabel getMessageLabel() {
    return labelError;
  }
  
  /**
   * After the message is cleared the title is reapplied, so a status that changed its text is
   * replaced by the default wording.
   */
  @Override
  public void clearMessage() {
    super.clearMessage();
    updateTitle();
  }
  
  /**
   * Chooses the status text in a fixed order: an activation status message first, then a valid
   * non-trial license, then an expired license, then loading or blank. Afterwards it copies the
   * Data into the fields and selects the radio for its mode.
   */
  private void fillFromData(Data initialData, LicensingStatus licensingStatus) {
    try {
      updateTitle();
      
      // A pending activation status takes precedence over every license state below it.
      if (licensingStatus.hasActivationStatus()) {
        showMessage(new ActivationPanelMessage(licensingStatus));
      } else if (LicenseUtils.isValidNonTrial(licensingStatus)) {
        labelTitle.setText("JRebel activated");
        
        if (licensingStatus.license.getValidUntil() != null) {
          labelError.setForeground(SwingUtils.getDefaultJLabelTextColor());
          // The source codes 1 and 3 are compared as raw numbers; for other sources the text
          // depends on whether the license is an offline lease.
          if (licensingStatus.license.getLicenseSource() == 1) {
            labelError.setText("You are using myJRebel licensing.");
          } else if(licensingStatus.license.isOfflineLease()) {
            // With Locale.ENGLISH the format prints the full month name, the day without padding
            // and a four-digit year, no matter what the default locale is.
            labelError.setText(String.format(Locale.ENGLISH, "Your offline seat expires on %1$tB %1$te, %1$tY.", licensingStatus.license.getValidUntil()));
          } else if (licensingStatus.license.getLicenseSource() != 3) {
            labelError.setText(String.format(Locale.ENGLISH, "Your JRebel license expires on %1$tB %1$te, %1$tY.", licensingStatus.license.getValidUntil()));
          } 
        }
      } else if (LicenseUtils.isExpiredNonTrial(licensingStatus) || LicenseUtils.isExpiredTrial(licensingStatus)) {
        labelTitle.setText("JRebel has expired");

        labelError.setForeground(SwingUtils.getDefaultJLabelTextColor());
        labelError.setText(Messages.wrapHtml(Messages.getLicenseExpiredMessage(licensingStatus), false));
      } else {
        // Neither valid nor expired: while loading, the status error is shown as an in-progress
        // message, otherwise the label is blanked.
        if (licensingStatus.isLoading()) {
          showMessage(new ActivationPanelMessage(licensingStatus.error, ActivationPanelMessage.Type.IN_PROGRESS));
        } else {
          labelError.setText(" ");
        }
      }

      textActivationCode.setText(initialData.getActivationCodeText());
      // A null license file becomes an empty path, which the LICENSE_FILE case below treats as a
      // signal to look for a default file.
      textFilePath.setText(initialData.getLicenseFile() == null ? "" : initialData.getLicenseFile().getAbsolutePath());
      textFieldLicenseServerAddress.setText(initialData.getLicenseServerAddress());
      textFieldEmail.setText(initialData.getEmail());
      
      switch (initialData.getMode()) {
        case ACTIVATION_CODE:
          radioActivationCode.setSelected(true);
          break;
        case LICENSE_FILE:
          radioLicenseFile.setSelected(true);
          // Only an empty path is replaced, so a file path that came with the initial Data is
          // kept; if no default file is found the field stays empty.
          if (textFilePath.getText().isEmpty()) {
            File defaultLicenseFile = LicenseUtils.findDefaultLicenseFile();
            if (defaultLicenseFile != null) {
              textFilePath.setText(defaultLicenseFile.getAbsolutePath());
            }
          }
          break;
        case LICENSE_SERVER:
          radioLicenseServerAddress.setSelected(true);
          break;
        default:
          break;
      }
    } finally {
      // Runs in finally so the enabled state of the inputs matches the selected radio even when
      // filling throws.
      updateActiveSection(true);
    }
  }
  
  /**
   * The title says the product is activated whenever either of the two LicenseUtils "preferred"
   * checks is true; otherwise it asks the user to choose an option.
   */
  private void updateTitle() {
    if (LicenseUtils.isPreferredLicenseServer() || LicenseUtils.isPreferredMyJRebel()) {
      labelTitle.setText("JRebel is activated");
    } else {
      labelTitle.setText("Choose the option below to activate your JRebel license.");
    }
  }

  /**
   * Blank or whitespace-only text yields null, for example "   " becomes null; otherwise the File
   * is built from the text as typed, without trimming.
   */
  private File getLicenseFileField() {
    String text = textFilePath.getText();
    if (text.isEmpty() || text.trim().isEmpty()) {
      return null;
    }
    return new File(text);
  }
  /**
   * Builds a fresh Data from the current widgets. The email and server address are trimmed, but
   * the activation code is kept exactly as typed.
   */
  private Data fillData() {
    final String emailTxt = textFieldEmail.getText().trim();
    Mode curMode = Mode.ACTIVATION_CODE;
    if (radioActivationCode.isSelected()) {
      curMode = Mode.ACTIVATION_CODE;
    } else if (radioLicenseFile.isSelected()) {
      curMode = Mode.LICENSE_FILE;
    } else if (radioLicenseServerAddress.isSelected()) {
      curMode = Mode.LICENSE_SERVER;
    } else {
      // The button group should always have one radio selected once fillFromData has run; if none
      // is selected this throws Error, which is not caught here.
      throw new Error("Unexpected mode, call developer");
    }
    return new Data(
        curMode,
        textActivationCode.getText(),
        getLicenseFileField(),
        textFieldLicenseServerAddress.getText().trim(),
        emailTxt
    );
  }
  
  /**
   * This method is called from within the constructor to initialize the form.
   * WARNING: Do NOT modify this code. The content of this method is always
   * regenerated by the Form Editor.
   */
  @SuppressWarnings("unchecked")
  // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
  private void initComponents() {

    // Generated layout: panelContent uses a GridBagLayout whose rows are 1 for messages, 2 and 3
    // for the code, 4 and 5 for the file, 6 to 8 for the server and email, 10 for the agreement
    // and 11 for bottom spacing.
    buttonGroup1 = new ButtonGroup();
    panelContent = new JPanel();
    labelTitle = new JLabel();
    radioActivationCode = new JRadioButton();
    jScrollPane1 = new JScrollPane();
    textActivationCode = new JTextArea();
    radioLicenseFile = new JRadioButton();
    // Fixed 40-pixel-high spacer placed in row 11, which leaves room at the bottom of the form.
    filler3 = new Box.Filler(new Dimension(0, 40), new Dimension(0, 40), new Dimension(32767, 40));
    // 20-pixel-wide spacers in columns 0 and 1 of row 0: column 0 forms the left margin, and
    // column 1 keeps the inputs in column 2 indented below their radio buttons.
    filler5 = new Box.Filler(new Dimension(20, 0), new Dimension(20, 0), new Dimension(20, 32767));
    panelRadioButtonLicenseServer = new JPanel();
    radioLicenseServerAddress = new JRadioButton();
    labelLicenseServerLink = new JLabel();
    filler1 = new Box.Filler(new Dimension(20, 0), new Dimension(20, 0), new Dimension(20, 32767));
    panelFilePath = new JPanel();
    textFilePath = new JTextField();
    buttonBrowseLicenseFile = new JButton();
    filler2 = new Box.Filler(new Dimension(0, 0), new Dimension(0, 0), new Dimension(32767, 32767));
    filler4 = new Box.Filler(new Dimension(0, 0), new Dimension(0, 0), new Dimension(32767, 0));
    filler6 = new Box.Filler(new Dimension(0, 0), new Dimension(0, 0), new Dimension(32767, 0));
    filler7 = new Box.Filler(new Dimension(0, 0), new Dimension(0, 0), new Dimension(32767, 0));
    filler8 = new Box.Filler(new Dimension(0, 0), new Dimension(0, 0), new Dimension(32767, 0));
    filler9 = new Box.Filler(new Dimension(0, 0), new Dimension(0, 0), new Dimension(32767, 0));
    jPanel1 = new JPanel();
    textFieldLicenseServerAddress = new WatermarkTextField();
    jPanel2 = new JPanel();
    textFieldEmail = new WatermarkTextField();
    jPanel3 = new JPanel();
    labelError = new JHtmlLabel();
    panelShowJREBELULA = new JPanel();
    checkBoxAgreeTermsAndConditions = new JCheckBox();
    hyperLabelJRebelEULA = new JHyperLabel();
    filler10 = new Box.Filler(new Dimension(0, 0), new Dimension(0, 0), new Dimension(32767, 0));

    panelContent.setMaximumSize(new Dimension(500, 500));
    panelContent.setLayout(new GridBagLayout());

    labelTitle.setFont(new Font("Lucida Grande", Font.BOLD, 13)); // NOI18N
    labelTitle.setText("JRebel activation");
    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridwidth = 4;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.insets = new Insets(10, 0, 0, 0);
    panelContent.add(labelTitle, gridBagConstraints);

    // All three radios share buttonGroup1, so only one mode can be selected at a time; each
    // handler re-syncs the sections and the buttons.
    buttonGroup1.add(radioActivationCode);
    radioActivationCode.setText("Activation code");
    radioActivationCode.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        radioActivationCodeActionPerformed(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.gridwidth = 3;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(0, 0, 5, 0);
    panelContent.add(radioActivationCode, gridBagConstraints);

    jScrollPane1.setMinimumSize(new Dimension(25, 128));
    jScrollPane1.setPreferredSize(new Dimension(238, 128));

    textActivationCode.setColumns(20);
    // Line wrapping keeps a long pasted code inside the fixed-width scroll pane instead of
    // scrolling sideways.
    textActivationCode.setLineWrap(true);
    jScrollPane1.setViewportView(textActivationCode);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 2;
    gridBagConstraints.gridy = 3;
    gridBagConstraints.gridwidth = 3;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(0, 0, 10, 0);
    panelContent.add(jScrollPane1, gridBagConstraints);

    buttonGroup1.add(radioLicenseFile);
    radioLicenseFile.setText("License file from the hard drive (jrebel.lic)");
    radioLicenseFile.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        radioLicenseFileActionPerformed(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 4;
    gridBagConstraints.gridwidth = 3;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    panelContent.add(radioLicenseFile, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 11;
    panelContent.add(filler3, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    panelContent.add(filler5, gridBagConstraints);

    panelRadioButtonLicenseServer.setLayout(new BorderLayout());

    buttonGroup1.add(radioLicenseServerAddress);
    radioLicenseServerAddress.setText("Connect to");
    radioLicenseServerAddress.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        radioLicenseServerAddressActionPerformed(evt);
      }
    });
    panelRadioButtonLicenseServer.add(radioLicenseServerAddress, BorderLayout.WEST);

    // Clickable HTML label; its click is handled in labelLicenseServerLinkMouseClicked rather than
    // through the href.
    labelLicenseServerLink.setText("<html>&nbsp;<a href=\"#\">License Server</a></html>");
    labelLicenseServerLink.setCursor(new Cursor(Cursor.HAND_CURSOR));
    labelLicenseServerLink.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent evt) {
        labelLicenseServerLinkMouseClicked(evt);
      }
    });
    panelRadioButtonLicenseServer.add(labelLicenseServerLink, BorderLayout.CENTER);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 6;
    gridBagConstraints.gridwidth = 3;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(0, 0, 5, 0);
    panelContent.add(panelRadioButtonLicenseServer, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 0;
    panelContent.add(filler1, gridBagConstraints);

    buttonBrowseLicenseFile.setToolTipText("Find license file");
    buttonBrowseLicenseFile.setLabel("Browse");
    buttonBrowseLicenseFile.setVerticalAlignment(SwingConstants.TOP);
    buttonBrowseLicenseFile.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        buttonBrowseLicenseFileActionPerformed(evt);
      }
    });

    GroupLayout panelFilePathLayout = new GroupLayout(panelFilePath);
    panelFilePath.setLayout(panelFilePathLayout);
    panelFilePathLayout.setHorizontalGroup(
        panelFilePathLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
        .addGroup(panelFilePathLayout.createSequentialGroup()
            .addComponent(textFilePath, GroupLayout.PREFERRED_SIZE, 328, GroupLayout.PREFERRED_SIZE)
            .addGap(0, 0, 0)
            .addComponent(buttonBrowseLicenseFile))
    );
    panelFilePathLayout.setVerticalGroup(
        panelFilePathLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
        .addGroup(panelFilePathLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
            .addComponent(textFilePath, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addComponent(buttonBrowseLicenseFile))
    );

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 2;
    gridBagConstraints.gridy = 5;
    gridBagConstraints.gridwidth = 3;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(0, 0, 10, 0);
    panelContent.add(panelFilePath, gridBagConstraints);

    // The column 5 fillers have very large weights, so they take up any extra width and height and
    // keep the real content pinned to the top-left.
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 5;
    gridBagConstraints.gridy = 11;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.weightx = 10000.0;
    gridBagConstraints.weighty = 10000.0;
    gridBagConstraints.insets = new Insets(0, 16, 0, 0);
    panelContent.add(filler2, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 5;
    gridBagConstraints.gridy = 7;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.weightx = 10000.0;
    panelContent.add(filler4, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 5;
    gridBagConstraints.gridy = 8;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.weightx = 10000.0;
    panelContent.add(filler6, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 5;
    gridBagConstraints.gridy = 3;
    gridBagConstraints.weightx = 10000.0;
    panelContent.add(filler7, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 5;
    gridBagConstraints.gridy = 5;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.weightx = 10000.0;
    panelContent.add(filler8, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 5;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.weightx = 10000.0;
    panelContent.add(filler9, gridBagConstraints);

    textFieldLicenseServerAddress.setToolTipText("");
    textFieldLicenseServerAddress.setHint(" Enter your JRebel Group URL");

    GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
    jPanel1.setLayout(jPanel1Layout);
    jPanel1Layout.setHorizontalGroup(
        jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
        .addComponent(textFieldLicenseServerAddress, GroupLayout.PREFERRED_SIZE, 401, GroupLayout.PREFERRED_SIZE)
    );
    jPanel1Layout.setVerticalGroup(
        jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
        .addComponent(textFieldLicenseServerAddress, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
    );

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 2;
    gridBagConstraints.gridy = 7;
    gridBagConstraints.gridwidth = 3;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    panelContent.add(jPanel1, gridBagConstraints);

    textFieldEmail.setHint(" Enter your email address");

    GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
    jPanel2.setLayout(jPanel2Layout);
    jPanel2Layout.setHorizontalGroup(
        jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
        .addComponent(textFieldEmail, GroupLayout.PREFERRED_SIZE, 401, GroupLayout.PREFERRED_SIZE)
    );
    jPanel2Layout.setVerticalGroup(
        jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
        .addComponent(textFieldEmail, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
    );
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 2;
    gridBagConstraints.gridy = 8;
    gridBagConstraints.gridwidth = 3;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    panelContent.add(jPanel2, gridBagConstraints);

    jPanel3.setLayout(new BorderLayout());

    // The initial color and text are later replaced by fillFromData, showMessage or the agreement
    // error.
    labelError.setForeground(new Color(255, 102, 102));
    labelError.setHorizontalAlignment(SwingConstants.LEFT);
    labelError.setText("<html>Error</html>");
    labelError.setMaximumSize(new Dimension(0, 15));
    jPanel3.add(labelError, BorderLayout.WEST);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.gridwidth = 4;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(5, 0, 5, 0);
    panelContent.add(jPanel3, gridBagConstraints);

    panelShowJREBELULA.setLayout(new GridBagLayout());

    checkBoxAgreeTermsAndConditions.setText("I agree with the terms & conditions of ");
    checkBoxAgreeTermsAndConditions.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        checkBoxAgreeTermsAndConditionsActionPerformed(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    panelShowJREBELULA.add(checkBoxAgreeTermsAndConditions, gridBagConstraints);

    // The hyperlink label carries its target both in the HTML and through setLink.
    hyperLabelJRebelEULA.setText("<html><a href=\"https://licensing-vendor.example/software/eula/\">the License Agreement.</a></html>");
    hyperLabelJRebelEULA.setLink("https://licensing-vendor.example/software/eula/");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 0;
    panelShowJREBELULA.add(hyperLabelJRebelEULA, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 2;
    gridBagConstraints.gridy = 0;
    // The large weight on filler10 pushes the checkbox and link to the left of the agreement row.
    gridBagConstraints.weightx = 1000.0;
    panelShowJREBELULA.add(filler10, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 10;
    gridBagConstraints.gridwidth = 4;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(16, 0, 0, 0);
    panelContent.add(panelShowJREBELULA, gridBagConstraints);

    GroupLayout layout = new GroupLayout(this);
    this.setLayout(layout);
    layout.setHorizontalGroup(
        layout.createParallelGroup(GroupLayout.Alignment.LEADING)
        .addGroup(layout.createSequentialGroup()
            .addComponent(panelContent, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );
    layout.setVerticalGroup(
        layout.createParallelGroup(GroupLayout.Alignment.LEADING)
        .addGroup(layout.createSequentialGroup()
            .addComponent(panelContent, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );
  }// </editor-fold>//GEN-END:initComponents

  /**
   * Refuses to activate until the agreement box is checked: it shows EULA_MESSAGE as an error and
   * stores false. Otherwise it shows progress, sets the inherited underActivation flag, stores
   * true and passes a fresh snapshot to the controller.
   */
  private void buttonActivateJRebelActionPerformed(ActionEvent evt) {
    if (!checkBoxAgreeTermsAndConditions.isSelected()) {
      labelError.setForeground(UiColor.MESSAGE_COLOR_ERROR);
      labelError.setText(EULA_MESSAGE);
      labelError.setIcon(Icons.ACTIVATION_RESULT_ERROR);
      setSavedEULAFlag(false);
      return;
    } else {
      showMessage(new ActivationPanelMessage("Activating...", ActivationPanelMessage.Type.IN_PROGRESS));
      underActivation = true;
      setSavedEULAFlag(true);
      // The controller receives a new Data built at click time, so later edits do not change what
      // is being activated.
      controller.onButtonActivate_async(this, fillData());
    }
  }

  /**
   * Called on every field edit, radio change and checkbox toggle; the default button is enabled
   * only when the selected mode has usable input.
   */
  @Override
  protected void updateButtons() {
    Data data = fillData();
    boolean dataValid = true; 
    switch (data.getMode()) {
      case ACTIVATION_CODE:
        // Reads the raw field rather than the getter; any non-empty text passes, including text
        // that is only whitespace.
        dataValid = (data.activationCodeText != null && !data.activationCodeText.isEmpty());
        break;
      case LICENSE_FILE:
        // Passes only if the path points to an existing regular file, so a directory or a missing
        // path keeps the button disabled.
        dataValid = (data.getLicenseFile() != null && data.getLicenseFile().isFile());
        break;
      case LICENSE_SERVER:
        // Errors are signalled by throwing and caught below: an empty address, a URL that
        // java.net.URL rejects (for example "server:8080", whose protocol is unknown), or a
        // non-empty email that fails the verifier all make the data invalid.
        try {
          if (data.getLicenseServerAddress().isEmpty()) {
            throw new Exception();
          }
          new URL(data.getLicenseServerAddress());
          // An empty email is accepted; only a typed email has to be valid.
          if (!textFieldEmail.getText().isEmpty() && !emailVerifier.isValid(textFieldEmail.getText())) {
              throw new IllegalArgumentException("Wrong email");
          }
        } catch (Exception ex) {
          dataValid = false;
        }
        break;
    }
    // Both branches wire the same activate listener and change only the label: "change license"
    // when a license is already in effect, "activate" otherwise.
    if (!(LicenseUtils.isValidNonTrial(licensingStatus) || LicenseUtils.isPreferredLicenseServer() || LicenseUtils.isPreferredMyJRebel())) {
      buttonActions.defaultAction.assignActivateJRebel(activateJRebelButtonListener);
    } else {
      buttonActions.defaultAction.assignChangeLicense(activateJRebelButtonListener);
    }
    buttonActions.defaultAction.setEnabled(dataValid);
    // This panel uses only the default button; the close and alternative buttons are hidden every
    // time the buttons are refreshed.
    buttonActions.closeAction.hide();
    buttonActions.alternativeAction.hide();
    buttonActions.fireButtonsChangedEvent();
  }
  
  /**
   * A field initializer, so it is set before the constructor body runs initComponents and any
   * later updateButtons call.
   */
  private final ActionListener activateJRebelButtonListener = new ActionListener() {
    
    public void actionPerformed(ActionEvent evt) {
      buttonActivateJRebelActionPerformed(evt);
    }
  };

  /**
   * The three radio handlers do the same thing: enable only the newly chosen section, then
   * re-validate the buttons for the new mode.
   */
  private void radioActivationCodeActionPerformed(ActionEvent evt) {//GEN-FIRST:event_radioActivationCodeActionPerformed
    updateActiveSection(true);
    updateButtons();
  }//GEN-LAST:event_radioActivationCodeActionPerformed

  private void radioLicenseFileActionPerformed(ActionEvent evt) {//GEN-FIRST:event_radioLicenseFileActionPerformed
    updateActiveSection(true);
    updateButtons();
  }//GEN-LAST:event_radioLicenseFileActionPerformed

  private void radioLicenseServerAddressActionPerformed(ActionEvent evt) {//GEN-FIRST:event_radioLicenseServerAddressActionPerformed
    updateActiveSection(true);
    updateButtons();
  }//GEN-LAST:event_radioLicenseServerAddressActionPerformed

  private void labelLicenseServerLinkMouseClicked(MouseEvent evt) {//GEN-FIRST:event_labelLicenseServerLinkMouseClicked
    WebLink.browse("http://manuals.licensing-vendor.example/license-server/getting-started.html");
  }//GEN-LAST:event_labelLicenseServerLinkMouseClicked

  /**
   * Opens a file chooser limited to files; when the user approves, the absolute path goes into
   * textFilePath, and the document listener then re-validates.
   */
  private void buttonBrowseLicenseFileActionPerformed(ActionEvent evt) {//GEN-FIRST:event_buttonBrowseLicenseFileActionPerformed
    JFileChooser chooser = new JFileChooser();
    chooser.setAcceptAllFileFilterUsed(false);
    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    chooser.setFileHidingEnabled(false);
    chooser.addChoosableFileFilter(new FileFilter() {

      public boolean accept(File f) {
        // Directories must pass the filter, or the user could not browse into folders.
        if (f.isDirectory()) {
          return true;
        }
        return f.getName().toUpperCase(Locale.ENGLISH).endsWith(".LIC");
      }

      public String getDescription() {
        return "JRebel license (*.lic)";
      }
    });
    if (chooser.showOpenDialog(JRebelLicenseActivationPanel.this) == JFileChooser.APPROVE_OPTION) {
      File theFile = chooser.getSelectedFile();
      textFilePath.setText(theFile.getAbsolutePath());
    }

  }//GEN-LAST:event_buttonBrowseLicenseFileActionPerformed

  /**
   * Clears the message only when the box becomes checked while the label still shows the exact
   * agreement error; other messages stay.
   */
  private void checkBoxAgreeTermsAndConditionsActionPerformed(ActionEvent evt) {//GEN-FIRST:event_checkBoxAgreeTermsAndConditionsActionPerformed
    if (checkBoxAgreeTermsAndConditions.isSelected() && EULA_MESSAGE.equals(labelError.getText())) {
      clearMessage();
    }
  }//GEN-LAST:event_checkBoxAgreeTermsAndConditionsActionPerformed

  /**
   * First disables all five inputs, then, if enabled is true, enables only those of the selected
   * radio; with false, every input stays disabled.
   */
  private void updateActiveSection(boolean enabled) {
    textActivationCode.setEnabled(false);
    textFilePath.setEnabled(false);
    buttonBrowseLicenseFile.setEnabled(false);
    textFieldLicenseServerAddress.setEnabled(false);
    textFieldEmail.setEnabled(false);

    if (enabled) {
      if (radioActivationCode.isSelected()) {
        textActivationCode.setEnabled(true);
      } else if (radioLicenseFile.isSelected()) {
        textFilePath.setEnabled(true);
        buttonBrowseLicenseFile.setEnabled(true);
      } else if (radioLicenseServerAddress.isSelected()) {
        textFieldLicenseServerAddress.setEnabled(true);
        textFieldEmail.setEnabled(true);
      }
    }

    // Revalidate and repaint so the enabled-state change shows immediately.
    revalidate();
    repaint();
  }
  
  /**
   * insertUpdate, removeUpdate and changedUpdate all re-validate, so any typing, deletion or
   * attribute change in the four watched fields updates the buttons.
   */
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
  

  /**
   * Runs its work as a Runnable through SwingUtils.safeSwingOperation. Enabling sets the default
   * button on without checking the fields; the next updateButtons call applies validation again.
   */
  @Override
  public void setFormEnabled(final boolean state) {
    SwingUtils.safeSwingOperation(new Runnable() {
      public void run() {
        updateActiveSection(state);
        buttonActions.defaultAction.setEnabled(state);
        buttonActions.fireButtonsChangedEvent();
      }
    });
  }
  

  /**
   * The agreement is required only in the IDEA and STANDALONE contexts; in every other context the
   * checkbox row is hidden and nothing is persisted.
   */
  private boolean isEulaRequired() {
    return (controller.getIDEContext() == IDEContextType.IDEA
        || controller.getIDEContext() == IDEContextType.STANDALONE);
  }

  /**
   * Standalone preview: the stub controller reports NETBEANS, so the agreement row is hidden and
   * the checkbox is preselected. It returns LICENSE_FILE with a null file, so fillFromData
   * searches for a default license file.
   */
  public static void main(String... args) {
    JFrame frame = new JFrame("Test frame");
    // A status carrying a long ActivationStatus message, for checking how long text wraps in
    // labelError.
    LicensingStatus status = new LicensingStatus(new ActivationStatus(0, "Very very long message meeeeeeeeessage fkld;slk;sdlkf  ! ak. sdjf lsdkjf lsdkjf lsdkjf lsdjf lsdj flsdkjf "));
    JRebelLicenseActivationPanel panel = new JRebelLicenseActivationPanel(new JRebelActivationDialog.Controller() {

      public boolean isTrialRegistrationAvailable() {
        return true;
      }

      public IDEContextType getIDEContext() {
        return IDEContextType.NETBEANS;
      }

      public void onJRebelConfigurationButtonClick() {
      }

      public void onButtonStartTrial_async(JRebelTrialOnlineActivationPanel source, TrialRegistrationFormData formData) {
      }

      public void onUserOpensLicenseAgreement(JRebelTrialOnlineActivationPanel source, String defaultLink) {
      }

      public void onButtonActivate(JRebelTrialOfflineActivationPanel activationPanel, String text) {
      }

      public void onButtonCancel(JRebelLicenseActivationPanel activationPanel) {
      }

      public void onButtonActivate_async(JRebelLicenseActivationPanel activationPanel, Data data) {
      }

      public Data getInitialData() {
        return new Data(Mode.LICENSE_FILE, "Hello activation", null, "", "");
      }
    }, status, new ActivationButtonActions(true, new ActivationButtonActions.Listener() {
      @Override
      public void onButtonsChanged() {
      }
    }, new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
      }
    }));
    // The panel is the whole content pane, and pack sizes the frame from the GroupLayout preferred
    // sizes.
    frame.setContentPane(panel);
    frame.pack();
    frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    frame.setVisible(true);

  }
  // Variables declaration - do not modify//GEN-BEGIN:variables
  private JButton buttonBrowseLicenseFile;
  /**
   * Keeps the three mode radios mutually exclusive; fillData depends on exactly one being
   * selected.
   */
  private ButtonGroup buttonGroup1;
  /**
   * Its selection gates activation in buttonActivateJRebelActionPerformed and starts from the
   * saved agreement flag.
   */
  private JCheckBox checkBoxAgreeTermsAndConditions;
  private Box.Filler filler1;
  private Box.Filler filler10;
  private Box.Filler filler2;
  private Box.Filler filler3;
  private Box.Filler filler4;
  private Box.Filler filler5;
  private Box.Filler filler6;
  private Box.Filler filler7;
  private Box.Filler filler8;
  private Box.Filler filler9;
  private JHyperLabel hyperLabelJRebelEULA;
  private JPanel jPanel1;
  private JPanel jPanel2;
  private JPanel jPanel3;
  private JScrollPane jScrollPane1;
  /**
   * Shared status line: fillFromData, showMessage, the agreement error and the checkbox handler
   * all write to it.
   */
  private JHtmlLabel labelError;
  private JLabel labelLicenseServerLink;
  private JLabel labelTitle;
  private JPanel panelContent;
  private JPanel panelFilePath;
  private JPanel panelRadioButtonLicenseServer;
  private JPanel panelShowJREBELULA;
  private JRadioButton radioActivationCode;
  private JRadioButton radioLicenseFile;
  private JRadioButton radioLicenseServerAddress;
  /**
   * Raw activation code; its text is copied into Data without trimming.
   */
  private JTextArea textActivationCode;
  private WatermarkTextField textFieldEmail;
  private WatermarkTextField textFieldLicenseServerAddress;
  /**
   * Its text is turned into a File by getLicenseFileField, where blank text becomes null.
   */
  private JTextField textFilePath;
  // End of variables declaration//GEN-END:variables
}
