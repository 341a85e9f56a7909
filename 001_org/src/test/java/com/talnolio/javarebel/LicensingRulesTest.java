package com.talnolio.javarebel;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.zeroturnaround.javarebel.Licensing.ActivationException;
import org.zeroturnaround.javarebel.LicensingFactory;

/** The rules the licensing core rests on: validity window, expiry, trial footstep, settings kept in jrebel.properties. */
public class LicensingRulesTest {

  private static final long HOUR = 3600 * 1000L;

  @Before
  public void freshHome() throws Exception {
    System.setProperty("rebel.base", Files.createTempDirectory("jrebel-home").toString());
  }

  @After
  public void clearSettings() {
    LicenseServerSettings.setUrl(null);
  }

  private static License licence(String type, int seats, Date until) {
    Map<String, Object> map = new HashMap<String, Object>();
    map.put("licenseType", type);
    map.put("seats", seats);
    map.put("validFrom", new Date(System.currentTimeMillis() - 48 * HOUR));
    map.put("validUntil", until);
    License info = LicenseInfoFactory.createLicenseInfo(LicenseProperties.fromMap(map), null);
    info.validate();
    return info;
  }

  @Test
  public void validityWindowAndExpiry() {
    Date past = new Date(System.currentTimeMillis() - 12 * HOUR);
    assertTrue(licence("FULL", -1, past).isValid());
    License expired = licence("PERSONAL", -1, past);
    assertTrue(expired.isExpired());
    assertFalse(expired.isValid());
    assertEquals("License expired.", expired.getError().getMessage());
    assertTrue("dedicated licences get a day more", licence("DEDICATED", -1, past).isValid());
  }

  @Test
  public void evaluationRunsFromTheFirstUseAndLeavesAFootstep() throws Exception {
    License eval = licence("EVALUATION", 0, null);
    assertTrue(eval.isValid());
    assertEquals(EvaluationPeriod.EVALUATION_DAYS * 24 * HOUR,
        eval.getValidUntil().getTimeInMillis() - eval.getValidFrom().getTimeInMillis());
    try {
      LicensingFactory.getInstance().wasEvalHere();
      fail();
    }
    catch (ActivationException e) {
      assertEquals(19, e.getFaultCode());
    }
    try {
      LicensingFactory.getInstance().getTrialEnd();
      fail();
    }
    catch (ActivationException e) {
      assertEquals(19, e.getFaultCode());
      assertEquals(eval.getValidUntil().getTimeInMillis(), Long.parseLong(e.getFaultString(), 16));
    }
    LicenseStore.setEvaluationData(String.valueOf(System.currentTimeMillis() - 20 * 24 * HOUR));
    License over = licence("EVALUATION", 0, null);
    assertTrue(over.isTrialExpired());
    assertEquals("Trial License expired.", over.getError().getMessage());
  }

  @Test
  public void unreachableLicenseServerIsReportedAsConnectionFailure() throws Exception {
    ServerSocket closed = new ServerSocket(0);
    closed.close();
    LicenseFileWriter.addProperty("rebel.license.url", "http://localhost:" + closed.getLocalPort() + "/ls");
    LicenseFileWriter.addProperty("rebel.preferred.license", "1");
    assertEquals("License server connection failed.", LicensingFactory.getInstance().getCurrentLicense().getErrorMessage());
  }

  @Test
  public void settingsAreReadBackFromJrebelProperties() throws Exception {
    LicenseFileWriter.addProperty("rebel.license.url", "http://localhost:1/ls");
    LicenseFileWriter.addProperty("rebel.preferred.license", "1");
    assertEquals("http://localhost:1/ls", LicenseServerSettings.getServerUrl());
    assertEquals(1, LicenseServerSettings.getIndex());
    LicenseServerSettings.setUrl("http://localhost:2/ls");
    assertEquals("the URL being activated wins", "http://localhost:2/ls", LicenseServerSettings.getServerUrl());
    LicenseFileWriter.removeProperty("rebel.license.url");
    LicenseServerSettings.setUrl(null);
    assertNull(LicenseServerSettings.getServerUrl());
  }
}
