package org.zeroturnaround.jrebel.ide.common.ui.activation;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import com.sun.net.httpserver.HttpServer;
import com.talnolio.config.gui.activation.JRebelClient;
import com.talnolio.stubs.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.zeroturnaround.jrebel.client.TestClientAdapter;
import org.zeroturnaround.jrebel.client.licensing.ActivationStatus;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.TrialRegistrationFormData;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.ide.common.ui.EmailFormFieldVerifier;
import org.zeroturnaround.jrebel.ide.common.ui.PhoneFormFieldVerifier;
import org.zeroturnaround.jrebel.ide.common.ui.TextFormFieldVerifier;
import org.zeroturnaround.jrebel.ide.common.utils.Icons;

/** The activation and trial panels driven as the activation dialog drives them, against the refusing stand-ins (headless). */
public class ActivationPanelsTest {

  private static final String LS_ADDRESS = "textFieldLicenseServerAddress";
  private static HttpServer server;
  private static JRebelLicensing licensing;
  private static File jar;
  private static final ActivationButtonActions actions = new ActivationButtonActions(true, () -> { }, e -> { });

  @BeforeClass
  public static void start() throws Exception {
    System.setProperty("java.awt.headless", "true");
    System.setProperty("rebel.base", Files.createTempDirectory("jrebel-home").toString());
    server = StubServer.start(0);
    System.setProperty("rebel.trial.online_registration_url", "http://localhost:" + server.getAddress().getPort() + "/trial/register");
    TestClientAdapter.install();
    jar = new File("target/oracle.home/jdev/extensions/jr-ide-jdeveloper/jrebel.jar");
    licensing = new JRebelClient(jar).getLicensing();
  }

  @AfterClass
  public static void stop() {
    server.stop(0);
  }

  private static JRebelActivationDialog.LicensingController controller(IDEContextType context) {
    return new JRebelActivationDialog.LicensingController(licensing, context, jar, actions, null);
  }

  private static JRebelLicenseActivationPanel licensePanel(IDEContextType context) {
    JRebelLicenseActivationPanel panel = new JRebelLicenseActivationPanel(controller(context), licensing.getLicensingStatus(), actions);
    panel.onPanelDisplayed();
    return panel;
  }

  @SuppressWarnings("unchecked")
  private static <T> T get(Object panel, String name) throws Exception {
    Field field = panel.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return (T) field.get(panel);
  }

  private static void type(Object panel, String field, String text) throws Exception {
    ((JTextComponent) get(panel, field)).setText(text);
  }

  /** Reads on the event thread, where the panels set their labels, text and icon in one runnable. */
  @SuppressWarnings("unchecked")
  private static <T> T onEventThread(Supplier<T> read) throws Exception {
    Object[] value = new Object[1];
    SwingUtilities.invokeAndWait(() -> value[0] = read.get());
    return (T) value[0];
  }

  /** Waits until the condition holds on the event thread; answers the label's text read there with it. */
  private static String await(JLabel label, BooleanSupplier done) throws Exception {
    for (int i = 0; i < 100; i++) {
      String text = onEventThread(() -> done.getAsBoolean() ? label.getText() : null);
      if (text != null) {
        return text;
      }
      Thread.sleep(100);
    }
    return onEventThread(label::getText);
  }

  /** Clicks the dialog's default button and waits for the panel's answer. */
  private static String activate(AbstractActivationPanel panel, String messageLabel) throws Exception {
    actions.defaultAction.actionPerformed(null);
    JLabel label = get(panel, messageLabel);
    return await(label, () -> !panel.isUnderActivation() && !label.getText().contains("Activating"));
  }

  @Test
  public void openToolShowsStatusAndEulaPerContext() throws Exception {
    JRebelClientSettings.setEulaFlag(false);
    JRebelLicenseActivationPanel panel = licensePanel(IDEContextType.STANDALONE);
    assertEquals("Choose the option below to activate your JRebel license.", ((JLabel) get(panel, "labelTitle")).getText());
    assertTrue(((java.awt.Component) get(panel, "panelShowJREBELULA")).isVisible());
    assertTrue(((java.awt.Component) get(licensePanel(IDEContextType.IDEA), "panelShowJREBELULA")).isVisible());

    ((JRadioButton) get(panel, "radioActivationCode")).doClick();
    type(panel, "textActivationCode", "some code");
    assertTrue(actions.defaultAction.isEnabled());
    actions.defaultAction.actionPerformed(null);
    assertEquals("<html>You need to accept the License Agreement.</html>", ((JLabel) get(panel, "labelError")).getText());
    assertFalse(panel.isUnderActivation());

    // JDeveloper asks for no EULA: the activation goes ahead
    JRebelLicenseActivationPanel jdev = licensePanel(IDEContextType.JDEVELOPER);
    assertFalse(((java.awt.Component) get(jdev, "panelShowJREBELULA")).isVisible());
    ((JRadioButton) get(jdev, "radioActivationCode")).doClick();
    type(jdev, "textActivationCode", "some code");
    assertEquals("<html>Invalid license key or token.</html>", activate(jdev, "labelError"));
  }

  @Test
  public void activationRefusalsShowInPanel() throws Exception {
    JRebelClientSettings.setEulaFlag(true);
    JRebelLicenseActivationPanel panel = licensePanel(IDEContextType.STANDALONE);
    ((JRadioButton) get(panel, "radioActivationCode")).doClick();
    type(panel, "textActivationCode", "bm90IGEga2V5");
    assertEquals("<html>Invalid license key or token.</html>", activate(panel, "labelError"));
    assertSame(Icons.ACTIVATION_RESULT_ERROR, onEventThread(((JLabel) get(panel, "labelError"))::getIcon));

    File lic = File.createTempFile("fake", ".lic");
    Files.write(lic.toPath(), "not a licence".getBytes());
    ((JRadioButton) get(panel, "radioLicenseFile")).doClick();
    type(panel, "textFilePath", lic.getPath());
    assertEquals("<html>No valid license found.</html>", activate(panel, "labelError"));

    ((JRadioButton) get(panel, "radioLicenseServerAddress")).doClick();
    type(panel, LS_ADDRESS, "http://localhost:" + server.getAddress().getPort() + "/licenseserver");
    type(panel, "textFieldEmail", "me@example.com");
    assertTrue(activate(panel, "labelError").contains("The License Server refused the credentials."));
    assertFalse(licensing.getLicensingStatus().isValid());
  }

  @Test
  public void activateEnabledOnlyForUsableInput() throws Exception {
    JRebelLicenseActivationPanel panel = licensePanel(IDEContextType.STANDALONE);
    ((JRadioButton) get(panel, "radioActivationCode")).doClick();
    type(panel, "textActivationCode", "");
    assertFalse(actions.defaultAction.isEnabled());
    type(panel, "textActivationCode", "x");
    assertTrue(actions.defaultAction.isEnabled());

    ((JRadioButton) get(panel, "radioLicenseFile")).doClick();
    type(panel, "textFilePath", "no-such.lic");
    assertFalse(actions.defaultAction.isEnabled());
    type(panel, "textFilePath", File.createTempFile("any", ".lic").getPath());
    assertTrue(actions.defaultAction.isEnabled());

    ((JRadioButton) get(panel, "radioLicenseServerAddress")).doClick();
    String[][] cases = { { "", "", "false" }, { "localhost:8400", "", "false" }, { "http://ls.example/", "", "true" },
        { "http://ls.example/", "me@", "false" }, { "http://ls.example/", "me@ls.example", "true" } };
    for (String[] c : cases) {
      type(panel, LS_ADDRESS, c[0]);
      type(panel, "textFieldEmail", c[1]);
      assertEquals(c[0] + " " + c[1], Boolean.valueOf(c[2]), actions.defaultAction.isEnabled());
    }
    assertEquals("Activate JRebel", actions.defaultAction.getText());
  }

  @Test
  public void formVerifiers() {
    EmailFormFieldVerifier email = new EmailFormFieldVerifier();
    assertTrue(email.isValid("ann.lee@mail.example"));
    for (String bad : new String[] { "", "ann", "ann@mail", "ann lee@mail.example", "@mail.example", "ann@@mail.example" }) {
      assertFalse(bad, email.isValid(bad));
    }
    PhoneFormFieldVerifier phone = new PhoneFormFieldVerifier();
    assertTrue(phone.verify(new JTextField("+372 (5) 555-12.34")));
    assertFalse(phone.verify(new JTextField("1234")));
    assertFalse(phone.verify(new JTextField("call 5551234")));
    assertFalse(new TextFormFieldVerifier().verify(new JTextField("   ")));
  }

  @Test
  public void trialFormCheckedAndRefusalShown() throws Exception {
    JRebelActivationDialog.LicensingController controller = controller(IDEContextType.STANDALONE);
    assertTrue(controller.isTrialRegistrationAvailable());
    JRebelTrialOnlineActivationPanel panel = new JRebelTrialOnlineActivationPanel(controller, licensing.getLicensingStatus(), actions);
    panel.onPanelDisplayed();
    type(panel, "textFieldFirstName", "Ann");
    type(panel, "textFieldLastName", "L");
    type(panel, "textFieldLastName", "");
    type(panel, "textFieldEmail", "ann@mail");
    type(panel, "textFieldPhone", "+372 555 1234");
    type(panel, "textFieldCompany", "Acme");
    assertSame(Icons.FORM_FIELD_INVALID, ((JLabel) get(panel, "labelStateSurname")).getIcon());
    assertSame(Icons.FORM_FIELD_INVALID, ((JLabel) get(panel, "labelStateEmail")).getIcon());
    type(panel, "textFieldLastName", "Lee");
    type(panel, "textFieldEmail", "ann@mail.example");
    assertSame(Icons.FORM_FIELD_OK, ((JLabel) get(panel, "labelStateEmail")).getIcon());
    assertFalse("the EULA is not agreed yet", actions.defaultAction.isEnabled());
    ((javax.swing.JCheckBox) get(panel, "checkBoxAgreed")).doClick();
    assertTrue(actions.defaultAction.isEnabled());
    // the stand-in refuses every registration; the panel shows it as a failed attempt
    assertEquals("<html>Connection failed, please try again.</html>", activate(panel, "labelMessage"));
  }

  @Test
  public void faultMessagesShownInPanel() throws Exception {
    JRebelActivationDialog.LicensingController controller = controller(IDEContextType.STANDALONE);
    JRebelTrialOnlineActivationPanel panel = new JRebelTrialOnlineActivationPanel(controller, licensing.getLicensingStatus(), actions);
    // the service asks to revalidate the field it misses: the panel names and marks it
    controller.onButtonStartTrial_async(panel, new TrialRegistrationFormData("Ann", "Lee", "ann@mail.example", "", "Acme", null));
    JLabel message = get(panel, "labelMessage");
    assertEquals("<html>Please provide your phone number.</html>", await(message, () -> message.getText().contains("phone")));
    assertSame(Icons.FORM_FIELD_INVALID, onEventThread(((JLabel) get(panel, "labelStatePhone"))::getIcon));

    assertEquals(ActivationPanelMessage.Type.IN_PROGRESS, new ActivationPanelMessage(new LicensingStatus(new ActivationStatus(12, "Waiting"))).getType());
    assertEquals(ActivationPanelMessage.Type.ERROR, new ActivationPanelMessage(new LicensingStatus(new ActivationStatus(14, "Timed out"))).getType());
    assertEquals(ActivationPanelMessage.Type.ERROR, new ActivationPanelMessage(licensing.getLicensingStatus()).getType());
  }
}
