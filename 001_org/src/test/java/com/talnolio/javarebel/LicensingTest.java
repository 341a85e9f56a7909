package com.talnolio.javarebel;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;
import com.talnolio.javarebel.conf.RebelPropertyResolver;
import com.talnolio.licensing.UserLicense;
import com.talnolio.stubs.StubServer;

import org.apache.commons.codec.binary.Base64;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.Licensing.ActivationException;
import org.zeroturnaround.javarebel.LicensingFactory;

/** The licensing core, through LicensingFactory, against the refusing stand-ins. */
public class LicensingTest {

  private static HttpServer server;
  private static String base;
  private Licensing licensing;

  @BeforeClass
  public static void startStandIns() throws Exception {
    server = StubServer.start(0);
    base = "http://localhost:" + server.getAddress().getPort();
  }

  @AfterClass
  public static void stopStandIns() {
    server.stop(0);
  }

  @Before
  public void freshHome() throws Exception {
    System.setProperty("rebel.base", Files.createTempDirectory("jrebel-home").toString());
    System.setProperty("rebel.myjrebel.host", "localhost");
    System.setProperty("rebel.myjrebel.port", String.valueOf(server.getAddress().getPort()));
    licensing = LicensingFactory.getInstance();
  }

  @After
  public void clearSettings() {
    System.clearProperty("rebel.license.url");
  }

  /** Serialised licence file whose signature is not a signature of its content. */
  static byte[] wronglySignedLicense() throws Exception {
    Map<String, Object> map = new HashMap<String, Object>();
    map.put("licenseType", "FULL");
    map.put("name", "Nobody");
    UserLicense license = new UserLicense();
    set(license, "license", serialize((java.io.Serializable) map));
    set(license, "signature", new byte[256]);
    return serialize(license);
  }

  private static void set(Object target, String field, Object value) throws Exception {
    Field f = target.getClass().getDeclaredField(field);
    f.setAccessible(true);
    f.set(target, value);
  }

  private static byte[] serialize(java.io.Serializable o) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    out.writeObject(o);
    out.close();
    return bytes.toByteArray();
  }

  private static int fault(Call call) {
    try {
      call.run();
    }
    catch (ActivationException e) {
      return e.getFaultCode();
    }
    fail("no ActivationException");
    return 0;
  }

  interface Call {
    void run() throws ActivationException;
  }

  @Test
  public void currentLicenseWithNothingActivated() throws Exception {
    Licensing.SDKLicenseInfo info = licensing.getCurrentLicense();
    assertFalse(info.isValid());
    assertEquals("UNABLE TO INITIALIZE LICENSING - NO LICENSE FOUND", info.getErrorMessage());
    assertEquals(128, info.getLicenseType());
  }

  @Test
  public void activateFromFileRefusesMissingAndWronglySignedFiles() throws Exception {
    assertEquals(11, fault(() -> licensing.activateFromFile(new File(System.getProperty("rebel.base"), "none.lic"))));
    File file = new File(System.getProperty("rebel.base"), "bad.lic");
    Files.write(file.toPath(), wronglySignedLicense());
    try {
      licensing.activateFromFile(file);
      fail();
    }
    catch (ActivationException e) {
      assertEquals("No valid license found.", e.getFaultString());
    }
    assertNull(RebelPropertyResolver.loadProperties().getProperty("rebel.license"));
    assertFalse(licensing.getCurrentLicense().isValid());
  }

  @Test
  public void activateFromKeyRefusesTextBadLicenceAndRefusedToken() throws Exception {
    assertEquals(7, fault(() -> licensing.activateFromKey("not a key", null)));
    String licence = Base64.encodeBase64String(wronglySignedLicense());
    assertEquals(6, fault(() -> licensing.activateFromKey(licence, null)));
    String token = Base64.encodeBase64String(new byte[100]);
    assertEquals(7, fault(() -> licensing.activateFromKey(token, null)));
    assertNull(LicenseStore.getAuthenticationToken());
  }

  @Test
  public void activateFromLicenseServerReportsTheRefusal() throws Exception {
    try {
      licensing.activateFromKey(base + "/licenseserver", "dev@example.com");
      fail();
    }
    catch (ActivationException e) {
      assertEquals(5, e.getFaultCode());
      assertTrue(e.getFaultString(), e.getFaultString().contains("Refused by the stand-in licence server."));
    }
    assertNull(LicenseServerSettings.getServerUrl());
    assertNull(RebelPropertyResolver.loadProperties().getProperty("rebel.license.url"));
  }

  @Test
  public void licenseServerOperationsReportTheRefusal() throws Exception {
    System.setProperty("rebel.license.url", base + "/licenseserver");
    assertEquals(17, fault(() -> licensing.goOffline(60)));
    assertEquals(17, fault(() -> licensing.goOnline()));
    assertEquals(17, fault(() -> licensing.getPendingStatus()));
    try {
      licensing.reserveSeat();
      fail();
    }
    catch (ActivationException e) {
      assertTrue(e.getFaultString().startsWith(Messages.get("SEATS_EXHAUSTED")));
    }
  }

  @Test
  public void noTrialTraces() throws Exception {
    licensing.wasEvalHere();
    assertEquals(11, fault(() -> licensing.getTrialEnd()));
  }
}
