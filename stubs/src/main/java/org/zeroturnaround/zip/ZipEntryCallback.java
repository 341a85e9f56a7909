/*
 * REPLACEMENT (stubs/) for the maker's zip library, which is not fetched: only the members the
 * project calls, written on java.util.zip.
 */
package org.zeroturnaround.zip;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

public interface ZipEntryCallback {

  /** Called for each entry with a stream of its contents. */
  void process(InputStream in, ZipEntry zipEntry) throws IOException;
}
