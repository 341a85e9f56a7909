package org.zeroturnaround.jrebel.ide.common.utils.update;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.stubs.StubServer;
import com.talnolio.stubs.UpdateStandIn;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.zeroturnaround.common.Version;
import org.zeroturnaround.jrebel.client.TestClientAdapter;
import org.zeroturnaround.jrebel.ide.common.notifications.RecordingRenderer;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.utils.update.JRebelPluginUpdate.IdeInstallationDTO;
import org.zeroturnaround.jrebel.ide.common.utils.update.JRebelPluginUpdate.Platform;

/** The plug-in update check against the update stand-in, and its notices-per-version rule. */
public class JRebelPluginUpdateTest {

  private static IdeInstallationDTO plugin(String version) {
    return new IdeInstallationDTO(Platform.IDEA, "2023.3", "IntelliJ IDEA", "2023.3.2", new Version(version));
  }

  @Test
  public void newerVersionIsNotifiedAtMostTwice() throws Exception {
    TestClientAdapter.install();
    final Map<String, String> storage = new HashMap<String, String>();
    IdeInstance.setInstance(new IdeInstance() {
      public Storage storage() {
        return new Storage() {
          public String getString(String key) { return storage.get(key); }
          public void setString(String key, String value) { storage.put(key, value); }
        };
      }
    });
    RecordingRenderer renderer = new RecordingRenderer();
    UserNotifications.getInstance().addUserNotificationRenderer(renderer);
    HttpServer server = StubServer.start(0);
    try {
      System.setProperty("rebel.ide.update_url", "http://localhost:" + server.getAddress().getPort() + "/update/jrebel/");
      UpdateStandIn.version = "2024.1.0";
      String notice = "INFO New JRebel available: JRebel 2024.1.0 is now available<br><br><a href=\"openUpdatePageRelease\">Update now</a>"
          + " or <a href=\"https://vendor.example/software/jrebel/whats-new/intellij\">see what's new</a>.";
      JRebelPluginUpdate.startNewVersionCheck(plugin("2023.2.0"));
      assertEquals(notice, renderer.next(5));
      new JRebelPluginUpdate(plugin("2023.2.0")).checkForNewVersion();
      assertEquals(notice, renderer.next(2));
      new JRebelPluginUpdate(plugin("2023.2.0")).checkForNewVersion();
      assertNull(renderer.events.poll(500, TimeUnit.MILLISECONDS));
      assertEquals("2", storage.get(JRebelPluginUpdate.KEY_UPDATE_NOTIFICATION_COUNT));

      UpdateStandIn.version = "2024.2.0";
      new JRebelPluginUpdate(plugin("2024.2.0")).checkForNewVersion();
      new JRebelPluginUpdate(plugin("2024.3.0")).checkForNewVersion();
      assertNull(renderer.events.poll(500, TimeUnit.MILLISECONDS));
      new JRebelPluginUpdate(plugin("2023.2.0")).checkForNewVersion();
      assertTrue(renderer.next(2).contains("JRebel 2024.2.0 is now available"));
      assertEquals("2024.2.0", storage.get(JRebelPluginUpdate.KEY_LAST_KNOWN_UPDATE_SITE_VERSION));
    }
    finally {
      server.stop(0);
    }
  }
}
