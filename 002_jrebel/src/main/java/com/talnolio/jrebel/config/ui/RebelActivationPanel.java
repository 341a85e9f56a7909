/*
 * Builds an IDE preferences page that activates a license from one of three inputs: a license file
 * path, a pasted license key, or a license server URL with an email. Every text field's document
 * feeds one shared dirty flag. onEntry reloads the default configuration, fills the fields and
 * then clears that flag. onExit activates only if something changed since then. activate takes the
 * first non-empty input in a fixed order, shows a balloon with the result and always refreshes the
 * status label.
 */
package com.talnolio.jrebel.config.ui;

import com.talnolio.jrebel.config.util.ConfigurationUtil;
import com.talnolio.jrebel.config.util.UiHelper;
import com.talnolio.jrebel.util.Logger;
import com.talnolio.jrebel.util.MsgProvider;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import oracle.ide.panels.DefaultTraversablePanel;
import oracle.ide.panels.TraversableContext;
import oracle.javatools.icons.OracleIcons;
import oracle.javatools.ui.layout.FieldLayoutBuilder;

import org.zeroturnaround.common.Either;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;

public class RebelActivationPanel extends DefaultTraversablePanel {

  private static final long serialVersionUID = 1L;

  /**
   * activate reads these fields again on every call, so the values on screen are what gets
   * activated. Their documents are what set the dirty flag.
   */
  private final JTextField licensePathField = new JTextField(44);
  private final JTextArea licenseCodeArea = new JTextArea();
  private final JTextField licenseServerUrlField = new JTextField(44);
  private final JTextField emailField = new JTextField(44);
  private final JLabel activationStatus = new JLabel();

  /**
   * Set by any document change, including programmatic setText calls from onEntry and the file
   * chooser. It is read and cleared only in onExit and reset in onEntry.
   */
  private boolean dirty;

  public RebelActivationPanel() {
    // Each field gets its own listener instance, but all four write the same dirty flag.
    licensePathField.getDocument().addDocumentListener(new DocumentChangeListener());
    licenseCodeArea.getDocument().addDocumentListener(new DocumentChangeListener());
    licenseServerUrlField.getDocument().addDocumentListener(new DocumentChangeListener());
    emailField.getDocument().addDocumentListener(new DocumentChangeListener());
    layoutControls();
  }

  /**
   * Rows are added in this order: status label, the file-or-key activation box, the license server
   * box, and a centered Activate button.
   */
  private void layoutControls() {
    setBorder(new EmptyBorder(5, 5, 5, 5));

    FieldLayoutBuilder b = new FieldLayoutBuilder(this);
    addActivationStatusLabel(b);
    addActivationSection(b);
    addLicenseServerSection(b);

    JPanel activateButtonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
    JButton activateButton = new JButton(getMsg("config.activation.activate"));
    activateButton.addActionListener(new ActivateActionListener());
    activateButtonPanel.add(activateButton);
    b.addVerticalField("", activateButtonPanel);
    b.addVerticalSpring();
  }

  private void addActivationStatusLabel(FieldLayoutBuilder b) {
    b.addVerticalField("", activationStatus);
  }

  /**
   * The file row and the key area share one titled box, split by a large "or" label, because they
   * are alternative inputs to the same activation.
   */
  private void addActivationSection(FieldLayoutBuilder b) {
    JPanel activationPanel = new JPanel();
    FieldLayoutBuilder layoutBuilder = new FieldLayoutBuilder(activationPanel);
    b.addVerticalField("", activationPanel);
    TitledBorder activationPanelBorder = BorderFactory.createTitledBorder(getMsg("config.activation.border"));
    activationPanel.setBorder(activationPanelBorder);
    addFileActivationPanel(layoutBuilder);
    JLabel orLabel = new JLabel("or");
    orLabel.setFont(orLabel.getFont().deriveFont(18f));
    FlowLayout orPanelLayout = new FlowLayout(FlowLayout.CENTER);
    orPanelLayout.setVgap(2);
    JPanel orLabelPanel = new JPanel(orPanelLayout);
    orLabelPanel.add(orLabel);
    layoutBuilder.addVerticalField("", orLabelPanel);
    addTokenActivationPanel(layoutBuilder);
  }

  private void addLicenseServerSection(FieldLayoutBuilder b) {
    JPanel licenseServerPanel = new JPanel();
    FieldLayoutBuilder layoutBuilder = new FieldLayoutBuilder(licenseServerPanel);
    b.addVerticalField("", licenseServerPanel);
    TitledBorder licenseServerPanelBorder = BorderFactory.createTitledBorder(getMsg("config.activation.license.server.border"));
    licenseServerPanel.setBorder(licenseServerPanelBorder);

    BorderLayout layout =  new BorderLayout();
    layout.setHgap(5);
    JPanel licenseServerUrl = new JPanel(layout);
    licenseServerUrl.add(new JLabel(getMsg("config.activation.license.server.url")), BorderLayout.WEST);
    licenseServerUrl.add(licenseServerUrlField, BorderLayout.CENTER);

    layoutBuilder.addVerticalField("", licenseServerUrl);

    layout =  new BorderLayout();
    layout.setHgap(5);
    JPanel licenseServerEmail = new JPanel(layout);
    licenseServerEmail.add(new JLabel(getMsg("config.activation.license.server.email")), BorderLayout.WEST);
    licenseServerEmail.add(emailField, BorderLayout.CENTER);

    layoutBuilder.addVerticalField("", licenseServerEmail);
  }

  /**
   * In a BorderLayout the CENTER path field takes whatever width the label above and the Browse
   * button on the right leave over.
   */
  private void addFileActivationPanel(final FieldLayoutBuilder b) {
    BorderLayout layout = new BorderLayout();
    layout.setHgap(5);
    JPanel fileActivationPanel = new JPanel(layout);
    JLabel fileActivationLabel = new JLabel(getMsg("config.activation.license.file.location"));
    JPanel labelPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
    labelPanel.add(fileActivationLabel);
    fileActivationPanel.add(labelPanel, BorderLayout.NORTH);
    JButton licenseBrowseButton = new JButton(getMsg("general.browse"));
    licenseBrowseButton.addActionListener(new LicensePathActionListener());
    fileActivationPanel.add(licenseBrowseButton, BorderLayout.EAST);
    fileActivationPanel.add(licensePathField, BorderLayout.CENTER);
    b.addVerticalField("", fileActivationPanel);
  }

  private void addTokenActivationPanel(FieldLayoutBuilder b) {
    JPanel tokenActivationPanel = new JPanel(new BorderLayout());
    // The fixed preferred size gives the key area a set height. Line wrap below makes a long key
    // break across lines instead of scrolling sideways.
    tokenActivationPanel.setPreferredSize(new Dimension(200, 100));

    JLabel tokenActivationLabel = new JLabel(getMsg("config.activation.license.key"));
    JPanel labelPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
    labelPanel.add(tokenActivationLabel);
    tokenActivationPanel.add(labelPanel, BorderLayout.NORTH);
    
    licenseCodeArea.setLineWrap(true);
    JScrollPane scrollPane = new JScrollPane(licenseCodeArea);
    tokenActivationPanel.add(scrollPane, BorderLayout.CENTER);
    b.addVerticalField("", tokenActivationPanel);
  }

  @Override
  public void onEntry(TraversableContext context) {
    // The shared default configuration is reinitialised before its license file, server URL and
    // email are read into the fields.
    JRebelConfiguration rebelConf = JRebelConfiguration.getDefault();
    rebelConf.reinit(null);
    updateLicenseStatus();
    File licenseFile = rebelConf.licenseFile().getValue();
    licenseServerUrlField.setText(rebelConf.licenseServerUrl().getValue());
    emailField.setText(rebelConf.licenseServerEmail().getValue());
    // A missing license file is shown as an empty field, which activate treats as no path.
    licensePathField.setText(licenseFile == null ? "" : licenseFile.getAbsolutePath());
    // The setText calls above fire the document listeners and set dirty. Resetting it here stops
    // merely opening the page from triggering activation on exit.
    dirty = false;
  }

  @Override
  public void onExit(TraversableContext context) {
    // The flag is cleared before activate runs, so one exit activates at most once, even if
    // activate rethrows.
    if (dirty) {
      dirty = false;
      activate();
    }
  }

  private static String getMsg(String key) {
    return MsgProvider.getMsg(key);
  }

  /**
   * Null or whitespace-only text counts as empty; for example "  " is empty but " x " is not.
   */
  private boolean isEmpty(String str) {
    return str == null || str.trim().length() == 0;
  }

  class LicensePathActionListener implements ActionListener {
    @Override
    public void actionPerformed(ActionEvent e) {
      JFileChooser chooser = new JFileChooser();
      chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      chooser.setDialogTitle(getMsg("config.activation.popup.license.file.path"));
      // Preselects the current field text; an empty field gives a File with an empty path.
      chooser.setSelectedFile(new File(licensePathField.getText()));
      if (JFileChooser.APPROVE_OPTION == chooser.showOpenDialog(RebelActivationPanel.this)) {
        // Setting the text marks the page dirty, so leaving the page activates the chosen file
        // even if Activate is never pressed.
        licensePathField.setText(chooser.getSelectedFile().toString());
      }
    }
  }

  /**
   * Clears the stored server URL so that an emptied field is not kept in the configuration.
   */
  private void removeLicenseServerUrl() {
    JRebelConfiguration rebelConf = JRebelConfiguration.getDefault();
    rebelConf.licenseServerUrl().setValue(null);
  }

  /**
   * Clears the stored license file when the path field is empty.
   */
  private void removeLicenseFilePath() {
    JRebelConfiguration rebelConf = JRebelConfiguration.getDefault();
    rebelConf.licenseFile().setValue(null);
  }

  /**
   * Tries server URL, then file path, then key; the first non-empty one is used and the method
   * returns. Example: with both URL and path filled, only the server activation runs and the
   * stored file is left alone. With all three empty, the stored URL and file are both cleared and
   * no balloon appears.
   */
  private void activate() {
    final String path = licensePathField.getText();
    final String token = licenseCodeArea.getText();
    final String serverUrl = licenseServerUrlField.getText();
    final String email = emailField.getText();
    try {

      JRebelLicensing licenseInfo = ConfigurationUtil.getLicenseInfo();
      if (!isEmpty(serverUrl)) {
        // The server branch passes the URL and email to activateLicenseToken, while the key branch
        // below passes the key with a null second argument.
        Either<String, Licensing.SDKLicenseInfo> activationResult = licenseInfo.activateLicenseToken(serverUrl, email);
        displayNotification(activationResult);
        return;
      } else {
        removeLicenseServerUrl();
      }

      if (!isEmpty(path)) {
        Either<String, Licensing.SDKLicenseInfo> activationResult = licenseInfo.activateLicenseFile(new File(path));
        displayNotification(activationResult);
        return;
      } else {
        removeLicenseFilePath();
      }

      if (!isEmpty(token)) {
        Either<String, Licensing.SDKLicenseInfo> activationResult = licenseInfo.activateLicenseToken(token, null);
        displayNotification(activationResult);
      }

    } catch (FileNotFoundException e) {
      // A missing license file is only logged; no balloon is shown for it.
      Logger.error(e.getMessage(), e);
    } catch (RuntimeException e) {
      // Runtime failures are logged and rethrown to the caller. The finally block still refreshes
      // the status on every path, including the early returns.
      Logger.error("JRebel activation failed", e);
      throw e;
    } finally {
      updateLicenseStatus();
    }
  }

  /**
   * A Right result means success. A Left carries the error text, which becomes the body of the
   * failure balloon.
   */
  private void displayNotification(Either<String, Licensing.SDKLicenseInfo> activationResult) {
    if (activationResult.isRight()) {
      UiHelper.showBalloon("balloon.activation.success.header", MsgProvider.getMsg("balloon.activation.success.text"),
          OracleIcons.getIcon("info.png"));
    } else {
      UiHelper.showBalloon("balloon.activation.failed.header", activationResult.getLeft(),
          OracleIcons.getIcon("exception.png"));
    }
  }

  /**
   * Any insert, remove or attribute change marks the page dirty. Nothing here clears it; only
   * onEntry and onExit do.
   */
  class DocumentChangeListener implements DocumentListener {
    @Override
    public void changedUpdate(DocumentEvent e) {
      dirty = true;
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
      dirty = true;
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
      dirty = true;
    }
  }

  /**
   * Pressing Activate runs activate directly, whatever the dirty flag says, and leaves the flag as
   * it is.
   */
  class ActivateActionListener implements ActionListener {
    @Override
    public void actionPerformed(ActionEvent evt) {
      activate();
    }
  }

  private void updateLicenseStatus() {
    activationStatus.setText(getLicenseStatus());
  }

  /**
   * Returns an empty string when there is no licensing object or when anything throws. Otherwise
   * it builds either an info message or an error message from the licensing status.
   */
  private String getLicenseStatus() {
    try {
      JRebelLicensing licenseInfo = ConfigurationUtil.getLicenseInfo();
      if (licenseInfo == null) {
        return "";
      }

      LicensingStatus licenseStatus = licenseInfo.getLicensingStatus();
      if (licenseStatus.isValid()) {
        // Only reached when the status is valid, so the Right side holds the license details.
        Licensing.SDKLicenseInfo license = licenseStatus.toEither().getRight();
        String licenseeName = license.getLicenseeName();
        // The license type text is looked up from the LICENSES map, keyed by the license source.
        String licenseType = Licensing.SDKLicenseInfo.LICENSES.get(license.getLicenseSource());
        String additionalInfo = (license.getAdditionalInfo() == null) ? "" : license.getAdditionalInfo();
        Calendar validUntil = license.getValidUntil();
        String validUntilStr = MsgProvider.getMsg("config.overview.license.valid");
        // The expiry date is shown only when one exists and the license is an offline lease or its
        // source is not 3. Example: source 3, not an offline lease, date set gives the plain
        // "valid" text.
        if (validUntil != null && (license.isOfflineLease() || license.getLicenseSource() != 3)) {
          // The pattern gives the full month name, the day without padding, and a four-digit year.
          String dateStr = new SimpleDateFormat("MMMMM d, yyyy").format(validUntil.getTime());
          validUntilStr = MsgProvider.getMsg("config.overview.license.valid.until", dateStr);
        }
        return MsgProvider.getMsg("config.overview.license.info", licenseType, validUntilStr, licenseeName, additionalInfo);
      } else {
        // For an invalid status, the Left side's error is put into the error message.
        return MsgProvider.getMsg("config.overview.license.error", licenseStatus.toEither().getLeft());
      }
    } catch (Exception e) {
      Logger.error("Could not retrieve license status", e);
      return "";
    }
  }
}
