package org.zeroturnaround.javarebel.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.zeroturnaround.javarebel.reporting.backend.HttpMessageBackend.URL_PROPERTY;

import java.lang.reflect.Method;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;
import com.talnolio.stubs.CollectorStandIn;
import com.talnolio.stubs.StubServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.zeroturnaround.common.Either;
import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.javarebel.SDKLicenseInfoImpl;
import org.zeroturnaround.jrebel.client.TestClientAdapter;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensingCLI;

/** The activation and connectivity metrics of JRebelLicensingCLI, against the collector stand-in. */
public class ActivationMetricsTest {

  private static HttpServer server;
  private static String collector;
  private final SDKLicenseInfo eval = new SDKLicenseInfoImpl.Builder().valid(true).guid("guid-7").email("ann@example.com")
      .licenseSource(5).licenseType(129).build();

  @BeforeClass
  public static void start() throws Exception {
    TestClientAdapter.install();
    System.setProperty("rebel.metrics.initial_executor_delay", "0");
    server = StubServer.start(0);
    collector = "http://localhost:" + server.getAddress().getPort() + "/metrics/";
  }

  @AfterClass
  public static void stop() {
    server.stop(0);
    System.clearProperty(URL_PROPERTY);
  }

  @Before
  public void reset() {
    CollectorStandIn.EVENTS.clear();
    System.setProperty(URL_PROPERTY, collector);
    JRebelConfiguration.getDefault().usageReportingEnabled().setValue(true);
  }

  @Test
  public void activationAndEvaluationConnectivityReachTheCollector() throws Exception {
    Properties errors = new JRebelLicensingCLI().sendActivationMessage(eval);
    assertTrue(errors.isEmpty());
    String register = CollectorStandIn.EVENTS.poll(5, TimeUnit.SECONDS);
    assertTrue(register, register.startsWith("/metrics/register {") && register.contains("\"id\":\"ann@example.com\""));
    String activate = CollectorStandIn.EVENTS.poll(5, TimeUnit.SECONDS);
    assertTrue(activate, activate.startsWith("/metrics/track {") && activate.contains("\"name\":\"activate\"")
        && activate.contains("\"id\":\"guid-7\"") && activate.contains("\"jrebel-core\":\"jrebel\""));

    // an evaluation licence that activated (here: handed in as the activation's result) sends its connectivity
    Method processTrial = JRebelLicensingCLI.class.getDeclaredMethod("processTrial", Either.class, boolean.class);
    processTrial.setAccessible(true);
    processTrial.invoke(new JRebelLicensingCLI(), Either.right(eval), true);
    String connectivity = CollectorStandIn.EVENTS.poll(5, TimeUnit.SECONDS);
    assertTrue(connectivity, connectivity.contains("\"name\":\"connectivity\"") && connectivity.contains("\"connectivity\":\"offline\""));
    SDKLicenseInfo full = new SDKLicenseInfoImpl.Builder().valid(true).guid("guid-8").licenseSource(4).licenseType(131).build();
    processTrial.invoke(new JRebelLicensingCLI(), Either.right(full), true);
    assertNull(CollectorStandIn.EVENTS.poll(300, TimeUnit.MILLISECONDS));
  }

  @Test
  public void filtersAndADownCollector() throws Exception {
    JRebelConfiguration.getDefault().usageReportingEnabled().setValue(false);
    assertTrue(new JRebelLicensingCLI().sendActivationMessage(eval).isEmpty());
    assertNull(CollectorStandIn.EVENTS.poll(300, TimeUnit.MILLISECONDS));

    JRebelConfiguration.getDefault().usageReportingEnabled().setValue(true);
    // a licence handed over by JRebel Remoting is reported by the IDE that owns it (FILTER_REMOTE)
    new JRebelLicensingCLI().sendActivationMessage(new SDKLicenseInfoImpl.Builder().valid(true).guid("g").email("e@x").licenseSourceRemoting(true).build());
    assertNull(CollectorStandIn.EVENTS.poll(300, TimeUnit.MILLISECONDS));

    HttpServer down = StubServer.start(0);
    down.stop(0);
    System.setProperty(URL_PROPERTY, "http://localhost:" + down.getAddress().getPort() + "/metrics/");
    Properties errors = new JRebelLicensingCLI().sendActivationMessage(eval);
    assertTrue(errors.getProperty("mixpanel-browser-issue").contains("refused"));
    assertTrue(errors.getProperty("mixpanel-core-issue").contains("refused"));
    assertEquals(2, errors.size());
  }
}
