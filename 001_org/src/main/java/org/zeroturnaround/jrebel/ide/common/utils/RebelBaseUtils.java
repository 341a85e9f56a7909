package org.zeroturnaround.jrebel.ide.common.utils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Start-up checks of the JRebel home folder (<code>rebel.base</code>, else <code>~/.jrebel</code>).
 */
public class RebelBaseUtils {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(RebelBaseUtils.class);

  /** Logs the log files found in the JRebel home folder. */
  public static void detectLogFiles() {
    File[] logs = JRebelCommon.getUserHomeDir().listFiles(new FileFilter() {
      public boolean accept(File file) {
        return file.isFile() && file.getName().endsWith(".log");
      }
    });
    log.info("Log files in the JRebel home folder: {}", logs == null ? "[]" : Arrays.toString(logs));
  }

  /** Logs where the JRebel home folder comes from and warns if it or a file in it cannot be read and written. */
  public static void checkRebelFolderSource() {
    File folder = JRebelCommon.getUserHomeDir();
    log.info("JRebel home folder {} (from {})", folder, System.getProperty("rebel.base") != null ? "rebel.base" : "user.home");
    List<String> rwViolators = new ArrayList<String>();
    if (!FileUtils.isJRebelFolderOk(folder, rwViolators, 5000L)) {
      log.warn("No full read-write access to the JRebel home folder {}: {}", folder, rwViolators);
    }
  }
}
