package org.zeroturnaround.jrebel.ide.common.notifications;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Minimal HTTP-like server that receives notifications posted to it and hands
 * them to {@link NotificationProtocol}.
 * 
 * <p>
 * Supported POST parameters:
 * </p>
 * <ul>
 * <li>title - title of the notification
 * <li>level - level of the message
 * <li>message - text of a message
 * <li>type - category of the message
 * </ul>
 * 
 * If the "rebel.notification.url" custom property is set, the server listens
 * on the port of that URL; otherwise it tries the default port and falls back
 * to any free port. It listens on the loopback address only.
 * 
 */
public class NotificationServer {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(NotificationServer.class);

  public static final int DEFAULT_NOTIFICATION_PORT = 17434;

  private static final int READ_TIMEOUT_MILLIS = 10 * 1000;

  /**
   * One server per id, shared by every caller; the map is only touched inside the synchronized
   * static getInstance methods.
   */
  private static Map<String, NotificationServer> instances = new HashMap<String, NotificationServer>();

  /**
   * Processes received parameters and shows them as notifications.
   */
  private NotificationProtocol protocol;

  /**
   * Single-thread executor running the server loop.
   */
  private Executor executor;

  /**
   * Socket which is listened to read messages from.
   */
  private ServerSocket serverSocket = null;

  /**
   * Run server while running = true
   */
  private volatile boolean run = true;

  private volatile int port = 0;

  private volatile boolean isNotifyOnReloadFailure = true;

  private NotificationServer(String serverId) {
    protocol = new NotificationProtocol(serverId);
    // Every start() queues its loop on this single thread, so a second start() runs only after the
    // previous loop has exited.
    executor = Executors.newSingleThreadExecutor();
  }

  public synchronized static NotificationServer getInstance() {
    return getInstance("singleton");
  }

  public synchronized static NotificationServer getInstance(String serverId) {
    if (instances.containsKey(serverId)) {
      return instances.get(serverId);
    }
    NotificationServer newServer = new NotificationServer(serverId);
    instances.put(serverId, newServer);
    return newServer;
  }

  /**
   * Starts the notification server in the background.
   */
  public void start() {
    log.debug("NotificationServer start");
    // Reset so a stopped server can be started again.
    run = true;
    executor.execute(getRunnable());
  }

  /**
   * Stops the notification server.
   */
  public void stop() {
    log.debug("NotificationServer stop on port {}", port);
    // Closing the socket unblocks accept() with a SocketException. run is cleared first so the
    // loop treats that as a normal shutdown. If stop() comes before the socket is opened, the loop
    // sees run false and closes the socket on exit.
    if (run) {
      run = false;
      try {
        if (serverSocket != null) {
          serverSocket.close();
        }
      }
      catch (Exception e) {
        // ignore
      }
    }
  }

  /**
   * Returns the notification URL.
   *
   * @return the url this NotificationServer will listen on or null if not
   *         currently running
   */
  public String getNotificationUrl() {
    // port stays 0 until a bind succeeds and is reset to 0 on failure, so a URL is returned only
    // while a socket is bound.
    return port > 0 ? "http://localhost:" + Integer.toString(port) : null;
  }

  private Runnable getRunnable() {
    return new Runnable() {

      /**
       * Opens serverSocket and runs {@link #communicate(Socket)} while run =
       * true.
       */
      @Override
      public void run() {
        try {
          // 0 means nothing is configured, so the default port is tried and then any free port.
          port = getUserConfiguredPort();

          if (port == 0) {
            serverSocket = findOpenSocket();
          }
          else {
            serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
          }
          // Re-read because binding to port 0 lets the OS choose the real port.
          port = serverSocket.getLocalPort();
          log.info("Using port " + port + " for notification server.");
        }
        catch (Exception e) {
          log.error("Couldn't listen on port " + port, e);
          port = 0;
          // Skips the loop, which would otherwise call accept() on a null socket.
          run = false;
        }

        while (run && !Thread.currentThread().isInterrupted()) {
          Socket clientSocket;
          try {
            clientSocket = serverSocket.accept();
            log.debug("NotificationServer got connection");
          }
          catch (SocketException e) {
            // when run is false the server was closed from the outside
            if (run) {
              log.info("Notification server socket interrupted: " + e.getMessage());
              log.error(e);
            }
            break;
          }
          catch (IOException e) {
            log.error(e);
            // Other accept errors drop only that attempt and keep the server listening.
            continue;
          }

          try {
            // Clients are served one at a time on this thread. A silent client holds up the others
            // until the read timeout.
            communicate(clientSocket);
          }
          catch (IOException e) {
            log.error(e);
          }
        }
        log.debug("NotificationServer shutting down. port {}", port);
        try {
          if (serverSocket != null && !serverSocket.isClosed()) {
            serverSocket.close();
          }
        }
        catch (Exception e) {
          // ignore
        }
      }
    };
  }

  private static ServerSocket findOpenSocket() throws Exception {
    ServerSocket result = getSocketWithDefaultPort();
    if (result == null) {
      // Port 0 asks the OS for any free port, still on loopback only, with a backlog of 50.
      result = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }
    return result;
  }

  private static ServerSocket getSocketWithDefaultPort() {
    try {
      return new ServerSocket(DEFAULT_NOTIFICATION_PORT, 50, InetAddress.getLoopbackAddress());
    }
    catch (IOException e) {
    }
    catch (Exception e) {
      log.error("Unexpected error while testing port {} for free port: {}", DEFAULT_NOTIFICATION_PORT, e.getMessage());
    }
    return null;
  }

  /**
   * Sets whether reload failure notifications should appear in the IDE.
   *
   * @param isNotifyOnReloadFailure
   *          whether reload failure notifications should appear in the IDE,
   *          default is true.
   */
  public void setReloadFailureNotificationsEnabled(boolean isNotifyOnReloadFailure) {
    this.isNotifyOnReloadFailure = isNotifyOnReloadFailure;
  }

  private int getUserConfiguredPort() {
    // 0 means it's not configured
    try {
      String notificationUrl = JRebelConfiguration.getDefault().getCustomProperty("rebel.notification.url");
      if (notificationUrl == null) {
        return 0;
      }
      URI uri = new URI(notificationUrl);
      int port = uri.getPort();
      if (port <= 0) {
        port = 0;
      }
      return port;
    }
    catch (Exception e) {
      // A malformed URL is logged and treated as not configured.
      log.error(e);
    }
    return 0;
  }

  /**
   * Reads a notification from the client socket, processes it and responds.
   * 
   * @param clientSocket
   *          - the accepted client connection
   * @throws IOException
   */
  private void communicate(Socket clientSocket) throws IOException {
    PrintWriter out = null;
    BufferedReader in = null;
    try {
      // Without this timeout a client that never sends would block the single server thread
      // forever. The timeout surfaces as an IOException, which the loop logs.
      clientSocket.setSoTimeout(READ_TIMEOUT_MILLIS);
      out = new PrintWriter(clientSocket.getOutputStream(), true);
      in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));

      String post = readData(in);
      log.debug("NotificationServer received [" + post + "]");

      protocol.processInput(post, isNotifyOnReloadFailure);

      respond(out);
    }
    finally {
      IOUtils.closeQuietly(out);
      IOUtils.closeQuietly(in);
      clientSocket.close();
    }
  }

  private void respond(PrintWriter out) {
    out.write("HTTP/1.1 200 OK\n");
    out.flush();
  }

  private String readData(BufferedReader in) throws IOException {
    StringBuilder post = new StringBuilder();
    String inputLine;
    int content = 0;
    while ((inputLine = in.readLine()) != null) {
      // The header name is matched ignoring case, and every non-digit is stripped.
      // "Content-Length: 42" gives 42. A line with no digits, or a number beyond int range, fails
      // parsing and aborts the request.
      if (inputLine.toLowerCase().startsWith("content-length")) {
        try {
          content = Integer.parseInt(inputLine.replaceAll("\\D+", ""));
        }
        catch (NumberFormatException e) {
          throw new IOException("Unreadable content length: " + inputLine);
        }
      }
      // The first line with no letter or digit, normally the blank line after the headers, starts
      // the body. Exactly content chars are then read; these are decoded characters, not bytes.
      // Without a Content-Length header the body is empty, and if the stream ends before this line
      // the result is empty too.
      if (!inputLine.matches(".*[\\p{Alnum}].*")) {
        for (int i = 0; i < content; i++) {
          int ch = in.read();
          if (ch < 0) {
            // Early end of stream keeps whatever was read so far.
            break;
          }
          post.append(Character.toChars(ch));
        }
        break;
      }
    }
    return post.toString();
  }
}
