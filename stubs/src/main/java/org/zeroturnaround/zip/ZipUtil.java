/*
 * REPLACEMENT (stubs/) for the maker's zip library, which is not fetched: only the members the
 * project calls, written on java.util.zip. I/O errors come out unchecked.
 */
package org.zeroturnaround.zip;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtil {

  /** @return the bytes of the named entry, or null if the archive has no such entry */
  public static byte[] unpackEntry(File zip, String name) {
    try (ZipFile zf = new ZipFile(zip)) {
      ZipEntry entry = zf.getEntry(name);
      if (entry == null) {
        return null;
      }
      try (InputStream in = zf.getInputStream(entry)) {
        return in.readAllBytes();
      }
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** Hands every entry of the archive, in order, to the callback. */
  public static void iterate(File zip, ZipEntryCallback action) {
    try (ZipFile zf = new ZipFile(zip)) {
      for (Enumeration<? extends ZipEntry> en = zf.entries(); en.hasMoreElements();) {
        ZipEntry entry = en.nextElement();
        try (InputStream in = zf.getInputStream(entry)) {
          action.process(in, entry);
        }
      }
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
