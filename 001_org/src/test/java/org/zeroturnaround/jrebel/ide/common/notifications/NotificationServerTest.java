package org.zeroturnaround.jrebel.ide.common.notifications;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.zeroturnaround.jrebel.client.TestClientAdapter;

/** The local server that turns the agent's POSTs into notifications, and the protocol's rules. */
public class NotificationServerTest {

  private static final RecordingRenderer renderer = new RecordingRenderer();

  @BeforeClass
  public static void adapter() {
    TestClientAdapter.install();
    UserNotifications.getInstance().addUserNotificationRenderer(renderer);
  }

  private static String post(int port, String form) throws Exception {
    try (Socket socket = new Socket("localhost", port)) {
      byte[] body = form.getBytes(StandardCharsets.UTF_8);
      OutputStream out = socket.getOutputStream();
      out.write(("POST / HTTP/1.1\r\nHost: localhost\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: "
          + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
      out.write(body);
      out.flush();
      return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine();
    }
  }

  @Test
  public void postsBecomeNotifications() throws Exception {
    NotificationServer server = NotificationServer.getInstance();
    server.start();
    for (int i = 0; i < 50 && server.getNotificationUrl() == null; i++) {
      Thread.sleep(100);
    }
    int port = URI.create(server.getNotificationUrl()).getPort();

    assertEquals("HTTP/1.1 200 OK", post(port, "title=Class+reloaded&level=WARN&message=%3Cb%3EFoo%3C%2Fb%3E+reloaded&type=reload"));
    assertEquals("WARNING Class reloaded: <b>Foo</b> reloaded", renderer.next(5));
    assertEquals("singleton", renderer.last.getProperty(NotificationProtocol.KEY_NOTIFICATION_SERVER_ID));

    // only this machine posts: the server is not reached through the machine's network addresses
    for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
      for (InetAddress address : Collections.list(network.getInetAddresses())) {
        if (!address.isLoopbackAddress()) {
          try (Socket socket = new Socket(address, port)) {
            fail("reached through " + address);
          }
          catch (SocketException expected) {
          }
        }
      }
    }

    server.setReloadFailureNotificationsEnabled(false);
    post(port, "level=ERROR&message=reload+failed&type=reload");
    post(port, "title=No+message&level=ERROR");
    post(port, "level=ERROR&message=Agent+error&type=error");
    assertEquals("ERROR JRebel: Agent error", renderer.next(5));
    assertNull(renderer.events.poll());

    server.stop();
    Thread.sleep(200);
    new ServerSocket(port).close();
  }

  @Test
  public void levelsAndReloadFilter() throws Exception {
    NotificationProtocol protocol = new NotificationProtocol("id");
    String[][] levels = { { "INFO", "INFO" }, { "WARN", "WARNING" }, { "ERROR", "ERROR" }, { "WARNING", "INFO" }, { "error", "INFO" } };
    for (String[] level : levels) {
      protocol.processInput("message=m&LEVEL=" + level[0], true);
      assertEquals(level[0], level[1] + " JRebel: m", renderer.next(5));
    }
    protocol.processInput("message=m&level=OFF", true);
    protocol.processInput("message=+&level=INFO", true);
    protocol.processInput("", true);
    protocol.processInput("message=m&type=reload", false);
    protocol.processInput("title=" + "x".repeat(80) + "&message=m&type=reload", true);
    assertEquals("INFO " + "x".repeat(67) + "...: m", renderer.next(5));
    assertNull(renderer.events.poll(200, TimeUnit.MILLISECONDS));
  }
}
