package org.zeroturnaround.javarebel.support;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * File URLs.
 */
public class ResourceUtils {

  public static boolean isFileURL(URL url) {
    return "file".equals(url.getProtocol());
  }

  /** @return the file of a file URL, its escapes decoded */
  public static File getFile(URL url) {
    try {
      return new File(url.toURI());
    } catch (URISyntaxException e) {
      return new File(url.getPath());
    } catch (IllegalArgumentException e) {
      return new File(url.getPath());
    }
  }
}
