package org.zeroturnaround.jrebel.ide.common.utils;

import java.io.File;
import java.util.List;

/**
 * File checks of the IDE plugins.
 */
public class FileUtils {

  /**
   * Checks that the JRebel folder exists (it is made if missing) and that it and everything in it can be read and written.
   *
   * @param rwViolators receives the paths that cannot be read or written
   * @param timeoutMs time after which the check stops looking further
   * @return whether no violator was found
   */
  public static boolean isJRebelFolderOk(File folder, List<String> rwViolators, long timeoutMs) {
    if (!folder.isDirectory() && !folder.mkdirs()) {
      rwViolators.add(folder.getAbsolutePath());
      return false;
    }
    check(folder, rwViolators, System.currentTimeMillis() + timeoutMs);
    return rwViolators.isEmpty();
  }

  private static void check(File file, List<String> rwViolators, long deadline) {
    if (System.currentTimeMillis() > deadline) {
      return;
    }
    if (!file.canRead() || !file.canWrite()) {
      rwViolators.add(file.getAbsolutePath());
    }
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        check(child, rwViolators, deadline);
      }
    }
  }
}
