package org.zeroturnaround.javarebel.integration.util;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class IoUtil {

  /** Reads the stream to its end and closes it. */
  public static byte[] getBytesAndClose(InputStream in) throws IOException {
    try {
      return IOUtils.toByteArray(in);
    }
    finally {
      IOUtils.closeQuietly(in);
    }
  }
}
