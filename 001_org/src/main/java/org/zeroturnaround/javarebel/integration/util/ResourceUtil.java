package org.zeroturnaround.javarebel.integration.util;

import java.io.IOException;
import java.net.URL;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.support.FileResource;
import org.zeroturnaround.javarebel.support.ResourceUtils;

/**
 * Resources from URLs.
 */
public class ResourceUtil {

  /** @return a {@link FileResource} for a file URL, else a resource that reads the URL */
  public static Resource asResource(final URL url) {
    if (ResourceUtils.isFileURL(url)) {
      return new FileResource(ResourceUtils.getFile(url));
    }
    return new Resource() {
      public long lastModified() {
        try {
          return url.openConnection().getLastModified();
        } catch (IOException e) {
          return 0;
        }
      }

      public byte[] getBytes() {
        try {
          return IoUtil.getBytesAndClose(url.openStream());
        } catch (IOException e) {
          return null;
        }
      }

      public String toString() {
        return url.toString();
      }
    };
  }
}
