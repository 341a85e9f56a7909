package org.zeroturnaround.jrebel.client.licensing;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import com.sun.net.httpserver.HttpServer;
import com.talnolio.stubs.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.zeroturnaround.common.Either;
import org.zeroturnaround.javarebel.Licensing.ActivationException;
import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.javarebel.SDKLicenseInfoImpl;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.TestClientAdapter;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

/** Licensing façade, trial registration and the licence watcher, against the refusing stand-ins. */
public class LicensingClientTest {

  private static HttpServer server;
  private static JRebelLicensing licensing;
  private static final BlockingQueue<LicensingStatus> finished = new LinkedBlockingQueue<LicensingStatus>();

  @BeforeClass
  public static void start() throws Exception {
    File home = Files.createTempDirectory("jrebel-home").toFile();
    System.setProperty("rebel.base", home.getPath());
    server = StubServer.start(0);
    System.setProperty("rebel.trial.online_registration_url", "http://localhost:" + server.getAddress().getPort() + "/trial/register");
    TestClientAdapter.install();
    File jar = new File(home, "jrebel.jar");
    new JarOutputStream(Files.newOutputStream(jar.toPath()), new Manifest()).close();
    licensing = new JRebel(jar).getLicensing();
    JRebelLicensing.addActivationFinishedListener(status -> finished.add(status));
  }

  @AfterClass
  public static void stop() {
    server.stop(0);
    Watcher.dispose();
  }

  private static String lastFinished() throws InterruptedException {
    LicensingStatus status = finished.poll(1, TimeUnit.SECONDS);
    assertFalse(status.isValid());
    return status.error;
  }

  @Test
  public void facade() throws Exception {
    assertEquals("You do not have a valid license!", licensing.getLicensingStatus().error);

    Either<String, SDKLicenseInfo> result = licensing.activateLicenseFile(new File("no-such.lic"));
    assertTrue(result.isLeft());
    assertEquals(result.getLeft(), lastFinished());
    assertTrue(licensing.activateLicenseToken("not a key", null).isLeft());
    lastFinished();

    HttpServer ls = StubServer.start(0);
    try {
      result = licensing.activateLicenseToken("http://localhost:" + ls.getAddress().getPort() + "/licenseserver", "me@example.com");
      assertTrue(result.getLeft(), result.getLeft().contains("refused"));
      lastFinished();
    }
    finally {
      ls.stop(0);
    }
    assertFalse(licensing.getLicensingStatus().isValid());

    for (int op = 0; op < 3; op++) {
      try {
        if (op == 0) licensing.goOffline(7); else if (op == 1) licensing.goOnline(); else licensing.reserveSeat();
        fail("no licence server is configured");
      }
      catch (ActivationException expected) {
      }
    }
    // any other answer of the licensing API stands for a pending activation
    ActivationStatus activation = licensing.getActivationStatus().getActivationStatus();
    assertTrue(activation.isPending());
  }

  @Test
  public void trial() throws Exception {
    assertTrue(licensing.isTrialRegistrationAvailable());
    assertFalse(licensing.isTrialFootstepDetected());
    assertNull(licensing.getFoundTrialLicenseEndDate());

    TrialRegistrationFormData form = new TrialRegistrationFormData("Ann", "Lee", "ann@example.com", "555", "Acme", null);
    assertTrue(form.isDataValidForRegistration());
    Either<String, SDKLicenseInfo> result = licensing.registerTrial(form);
    assertTrue(result.getLeft().contains("Trial registration is not available."));
    lastFinished();
    result = licensing.registerTrial(new TrialRegistrationFormData("", "Lee", "ann@example.com", "555", "Acme", null));
    assertTrue(result.getLeft().contains("\"revalidate\"") && result.getLeft().contains("first_name"));
    lastFinished();

    TrialRegistrationFormData invalid = new TrialRegistrationFormData("Ann", "Lee", "not-an-email", "555", "Acme", null);
    licensing.autoActivateTrialIfPossible(invalid);
    assertNull(finished.poll(200, TimeUnit.MILLISECONDS));

    server.stop(0);
    JRebelLicensingCLI.resetStaticCaches();
    assertFalse(licensing.isTrialRegistrationAvailable());
  }

  @Test
  public void watcher() throws Exception {
    Watcher.dispose();
    final BlockingQueue<LicensingStatus> changes = new LinkedBlockingQueue<LicensingStatus>();
    List<Watcher.Listener> listeners = new ArrayList<Watcher.Listener>();
    listeners.add(status -> changes.add(status));
    Watcher.init(() -> licensing, listeners, true);
    assertEquals("You do not have a valid license!", changes.poll(1, TimeUnit.SECONDS).error);
    assertSame(licensing, JRebelLicensing.getInstance());

    Watcher.gotSomeLicensingStatus(new LicensingStatus(null, "Checking"));
    assertEquals("Checking", changes.poll(1, TimeUnit.SECONDS).error);
    assertEquals("Checking", Watcher.getLastLicensingStatus().error);
    Watcher.wakeup();
    assertEquals("You do not have a valid license!", changes.poll(5, TimeUnit.SECONDS).error);

    Watcher.dispose();
    assertFalse(Watcher.isInitialized());
    try {
      JRebelLicensing.getInstance();
      fail();
    }
    catch (IllegalStateException expected) {
    }
  }

  @Test
  public void statusRules() throws Exception {
    Calendar in36h = Calendar.getInstance();
    in36h.add(Calendar.HOUR, 36);
    SDKLicenseInfo file = new SDKLicenseInfoImpl.Builder().valid(true).licenseSource(4).build();
    SDKLicenseInfo seatless = new SDKLicenseInfoImpl.Builder().valid(true).licenseSource(3).build();
    SDKLicenseInfo evaluation = new SDKLicenseInfoImpl.Builder().valid(true).licenseSource(5).validUntil(in36h).build();
    SDKLicenseInfo none = new SDKLicenseInfoImpl.Builder().licenseSource(0).build();

    assertTrue(new LicensingStatus(file, null).isValidWithSeat());
    assertTrue(new LicensingStatus(seatless, null).isValid());
    assertFalse(new LicensingStatus(seatless, null).isValidWithSeat());
    assertEquals(Integer.valueOf(2), new LicensingStatus(evaluation, null).evaluationExpiryDays());
    LicensingStatus expired = new LicensingStatus(file, "Your JRebel license has expired!");
    assertTrue(expired.isExpired());
    assertFalse(expired.isValid());

    // a licence server connection failure counts only while the licence server is the preferred licence
    LicensingStatus lsFailure = new LicensingStatus(none, "License server connection failed.");
    assertFalse(lsFailure.isLicenseServerConnectionFailure());
    JRebelConfiguration.getDefault().preferredLicense().setValue(1);
    try {
      assertTrue(lsFailure.isLicenseServerConnectionFailure());
    }
    finally {
      JRebelConfiguration.getDefault().preferredLicense().setValue(null);
    }

    assertEquals("Seat refused.", JRebelLicensing.removeUnnecessarySuffix("Seat refused. License server connection failed."));
    assertEquals("bad e-mail", JRebelLicensing.getActivationExceptionFaultString(new ActivationException(3, null, "{\"status\":-4,\"content\":\"bad e-mail\"}")));
    assertEquals("plain", JRebelLicensing.getActivationExceptionFaultString(new ActivationException(7, null, "plain")));
    assertTrue(JRebelLicensing.getActivationExceptionFaultString(new ActivationException(21, null, "x")).contains("offline seat in use"));
  }
}
