package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.zeroturnaround.common.Either;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.TrialRegistrationFormData;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.ui.licenseinfo.LicenseDataPanelController;
import org.zeroturnaround.jrebel.ide.common.utils.SwingUtils;
import org.zeroturnaround.jrebel.ide.common.utils.SystemUtils;
import org.zeroturnaround.jrebel.ide.common.utils.WebLink;

/**
 * The activation dialog: the licence activation panel and, when trial registration is available, the online and
 * offline trial panels, with the buttons the shown panel sets. It carries out what the panels ask through
 * {@link JRebelLicensing} and shows the result in the panel.
 */
public class JRebelActivationDialog extends JDialog implements LicenseDataPanelController {

  private static final long serialVersionUID = 1L;

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(JRebelActivationDialog.class);

  public interface Controller extends JRebelLicenseActivationPanel.Controller, JRebelTrialOnlineActivationPanel.Controller,
      JRebelTrialOfflineActivationPanel.Controller {

    boolean isTrialRegistrationAvailable();

    void onJRebelConfigurationButtonClick();
  }

  private final JRebelLicensing licensing;
  private final JTabbedPane tabs = new JTabbedPane();
  private final ActivationButtonActions buttonActions;
  private final JButton alternativeButton = new JButton();
  private final JButton defaultButton = new JButton();
  private final JButton closeButton = new JButton();
  private final JButton cancelButton = new JButton("Cancel");
  private final JRebelLicenseActivationPanel licensePanel;
  private final LicensingController controller;

  /**
   * @param header shown above the panels (e.g. the licence info panel), may be null
   */
  public JRebelActivationDialog(Window owner, JRebelLicensing licensing, IDEContextType ideContext, File jrebelJar, JComponent header) {
    super(owner, "JRebel Activation");
    this.licensing = licensing;
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);

    buttonActions = new ActivationButtonActions(true, new ActivationButtonActions.Listener() {
      @Override
      public void onButtonsChanged() {
        SwingUtils.safeSwingOperation(new Runnable() {
          public void run() {
            updateButton(alternativeButton, buttonActions.alternativeAction);
            updateButton(defaultButton, buttonActions.defaultAction);
            updateButton(closeButton, buttonActions.closeAction);
          }
        });
      }
    }, new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        controller.onButtonCancel(licensePanel);
      }
    });

    controller = new LicensingController(licensing, ideContext, jrebelJar, buttonActions, this);
    LicensingStatus status = licensing.getLicensingStatus();
    log.debug("Opening the activation dialog with " + status);
    licensePanel = new JRebelLicenseActivationPanel(controller, status, buttonActions);
    tabs.addTab("Activate", licensePanel);
    if (controller.isTrialRegistrationAvailable()) {
      tabs.addTab("Free trial", new JRebelTrialOnlineActivationPanel(controller, status, buttonActions));
      tabs.addTab("Offline trial", new JRebelTrialOfflineActivationPanel(controller, ideContext, buttonActions));
    }
    tabs.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        ((AbstractActivationPanel) tabs.getSelectedComponent()).onPanelDisplayed();
      }
    });

    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    for (JButton button : new JButton[] { alternativeButton, defaultButton, closeButton }) {
      buttons.add(button);
    }
    alternativeButton.addActionListener(buttonActions.alternativeAction);
    defaultButton.addActionListener(buttonActions.defaultAction);
    closeButton.addActionListener(buttonActions.closeAction);
    cancelButton.addActionListener(buttonActions.getCancelListener());
    cancelButton.setVisible(buttonActions.isCancelable());
    buttons.add(cancelButton);

    JPanel content = new JPanel(new BorderLayout(0, 8));
    content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
    if (header != null) {
      header.setBorder(BorderFactory.createTitledBorder("License"));
      content.add(header, BorderLayout.NORTH);
    }
    content.add(tabs, BorderLayout.CENTER);
    content.add(buttons, BorderLayout.SOUTH);
    setContentPane(content);
    licensePanel.onPanelDisplayed();
    getRootPane().setDefaultButton(defaultButton);
    pack();
    setLocationRelativeTo(owner);
  }

  private static void updateButton(JButton button, ActivationButtonActions.ButtonAction action) {
    button.setText(action.getText());
    button.setVisible(action.isVisible());
    button.setEnabled(action.isEnabled());
  }

  /** Shows the dialog with the tab of the given index. */
  @Override
  public void doOpenActivationDialog(int tab) {
    tabs.setSelectedIndex(Math.min(tab, tabs.getTabCount() - 1));
    setVisible(true);
    toFront();
  }

  @Override
  public LicensingStatus getLicensingStatusIfAllOk(boolean requestActivationStatus) {
    return requestActivationStatus ? licensing.getActivationStatus() : licensing.getLicensingStatus();
  }

  /** Carries out what the panels ask through the licensing and shows the result in the panel. */
  static class LicensingController implements Controller {

    private final JRebelLicensing licensing;
    private final IDEContextType ideContext;
    private final File jrebelJar;
    private final ActivationButtonActions buttonActions;
    private final Window window;

    LicensingController(JRebelLicensing licensing, IDEContextType ideContext, File jrebelJar, ActivationButtonActions buttonActions, Window window) {
      this.licensing = licensing;
      this.ideContext = ideContext;
      this.jrebelJar = jrebelJar;
      this.buttonActions = buttonActions;
      this.window = window;
    }

    @Override
    public JRebelLicenseActivationPanel.Data getInitialData() {
      return InitialDataProvider.getInitialData(jrebelJar);
    }

    @Override
    public IDEContextType getIDEContext() {
      return ideContext;
    }

    @Override
    public boolean isTrialRegistrationAvailable() {
      return licensing.isTrialRegistrationAvailable();
    }

    @Override
    public void onButtonCancel(JRebelLicenseActivationPanel activationPanel) {
      window.dispose();
    }

    /** Opens the JRebel configuration file, jrebel.properties. */
    @Override
    public void onJRebelConfigurationButtonClick() {
      SystemUtils.silentBrowseLink(JRebelConfiguration.getDefault().getConfigurationFile().toURI().toString());
    }

    @Override
    public void onUserOpensLicenseAgreement(JRebelTrialOnlineActivationPanel sender, String url) {
      WebLink.browse(url);
    }

    @Override
    public void onButtonActivate_async(final JRebelLicenseActivationPanel panel, final JRebelLicenseActivationPanel.Data data) {
      log.info("Activating with " + data);
      runAsync(panel, new Activation() {
        public Either<String, Licensing.SDKLicenseInfo> run() {
          switch (data.getMode()) {
            case LICENSE_FILE:
              return licensing.activateLicenseFile(data.getLicenseFile());
            case LICENSE_SERVER:
              return licensing.activateLicenseToken(data.getLicenseServerAddress(), data.getEmail());
            default:
              return licensing.activateLicenseToken(data.getActivationCodeText(), null);
          }
        }
      });
    }

    @Override
    public void onButtonStartTrial_async(JRebelTrialOnlineActivationPanel panel, final TrialRegistrationFormData formData) {
      runAsync(panel, new Activation() {
        public Either<String, Licensing.SDKLicenseInfo> run() {
          return licensing.registerTrial(formData);
        }
      });
    }

    @Override
    public void onButtonActivate(JRebelTrialOfflineActivationPanel panel, final String activationCode) {
      runAsync(panel, new Activation() {
        public Either<String, Licensing.SDKLicenseInfo> run() {
          return licensing.activateLicenseToken(activationCode, null);
        }
      });
    }

    private interface Activation {
      Either<String, Licensing.SDKLicenseInfo> run();
    }

    private void runAsync(final AbstractActivationPanel panel, final Activation activation) {
      Thread thread = new Thread(new Runnable() {
        public void run() {
          Either<String, Licensing.SDKLicenseInfo> result;
          try {
            result = activation.run();
          } catch (RuntimeException e) {
            log.error(e);
            result = Either.left(e.getMessage() != null ? e.getMessage() : e.toString());
          }
          panel.resetUnderActivationFlag();
          if (result.isRight()) {
            panel.showMessage(new ActivationPanelMessage("JRebel was activated successfully.", ActivationPanelMessage.Type.SUCCESS));
            onActivated();
          } else {
            panel.showMessage(new ActivationPanelMessage(result.getLeft(), ActivationPanelMessage.Type.ERROR));
          }
        }
      }, "JR_Activation");
      thread.setDaemon(true);
      thread.start();
    }

    /** After a successful activation: Close and JRebel configuration instead of Activate. */
    private void onActivated() {
      buttonActions.defaultAction.hide();
      buttonActions.closeAction.assign("Close", new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          window.dispose();
        }
      });
      buttonActions.closeAction.setEnabled(true);
      buttonActions.alternativeAction.assign("JRebel configuration", new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          onJRebelConfigurationButtonClick();
        }
      });
      buttonActions.alternativeAction.setEnabled(true);
      buttonActions.fireButtonsChangedEvent();
    }
  }
}
