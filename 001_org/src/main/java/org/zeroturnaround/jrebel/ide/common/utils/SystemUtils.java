package org.zeroturnaround.jrebel.ide.common.utils;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class SystemUtils {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(SystemUtils.class);

  /** Opens the link in the system browser; fails if there is none. */
  public static void browseLink(String link) throws IOException {
    if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
      throw new IOException("No browser to open " + link);
    }
    try {
      Desktop.getDesktop().browse(new URI(link));
    } catch (URISyntaxException e) {
      throw new IOException(e);
    }
  }

  /** Opens the link in the system browser, logging a failure. */
  public static void silentBrowseLink(String link) {
    try {
      browseLink(link);
    } catch (Exception e) {
      log.warn("Could not open the link {}: {}", link, e.getMessage());
    }
  }
}
