package org.zeroturnaround.jrebel.ide.common.notifications;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import com.sun.net.httpserver.HttpServer;
import com.talnolio.stubs.StubServer;

import org.junit.AfterClass;
import org.junit.Test;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.TestClientAdapter;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.ide.common.ui.activation.IDEContextType;

/** Licence notifications from the licence watcher, with no licence and the refusing stand-ins. */
public class LicenseNotifierTest {

  private static final String GET_STARTED = "INFO Get started with JRebel: <a href=\"openLicenseActivation\">Activate your JRebel Trial.</a>";
  private static HttpServer server;

  @AfterClass
  public static void stop() {
    server.stop(0);
    Watcher.dispose();
  }

  @Test
  public void getStartedNoticeRecursAndStays() throws Exception {
    File home = Files.createTempDirectory("jrebel-home").toFile();
    System.setProperty("rebel.base", home.getPath());
    server = StubServer.start(0);
    TestClientAdapter.install();
    File jar = new File(home, "jrebel.jar");
    new JarOutputStream(Files.newOutputStream(jar.toPath()), new Manifest()).close();
    final JRebelLicensing licensing = new JRebel(jar).getLicensing();

    AtomicLong now = new AtomicLong(System.currentTimeMillis());
    UserNotifications notifications = new UserNotifications(now::get);
    RecordingRenderer renderer = new RecordingRenderer();
    notifications.addUserNotificationRenderer(renderer);
    LicenseNotifier.init(IDEContextType.JDEVELOPER, () -> licensing, notifications, new ArrayList<Watcher.Listener>());
    assertTrue(Watcher.isInitialized());
    assertEquals(GET_STARTED, renderer.next(5));

    // shown for 13 minutes, again every 3 hours while there is no licence
    now.addAndGet(TimeUnit.MINUTES.toMillis(13));
    notifications.tick();
    assertEquals("hide Get started with JRebel", renderer.events.poll());
    now.addAndGet(TimeUnit.HOURS.toMillis(3));
    notifications.tick();
    assertEquals(GET_STARTED, renderer.events.poll());

    // a licence-server activation that the stand-in refuses leaves it in place
    String url = "http://localhost:" + server.getAddress().getPort() + "/licenseserver";
    assertTrue(licensing.activateLicenseToken(url, "me@example.com").isLeft());
    now.addAndGet(TimeUnit.HOURS.toMillis(3));
    notifications.tick();
    assertTrue(renderer.events.contains(GET_STARTED));
    renderer.events.clear();

    // a new status withdraws the notice shown; its successor is held back while suspended
    LicenseNotifier.suspendNewNotifications();
    Watcher.gotSomeLicensingStatus(new LicensingStatus(null, "Checking"));
    notifications.tick();
    assertEquals("hide Get started with JRebel", renderer.events.poll());
    assertNull(renderer.events.poll());
    LicenseNotifier.resumeNewNotifications();
    notifications.tick();
    assertEquals(GET_STARTED, renderer.next(1));

    LicenseNotifier.dispose();
    assertNull(LicenseNotifier.getInstance());
  }
}
