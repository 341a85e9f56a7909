/*
 * Copies a rebel.xml or rebel-remote.xml to a hidden backup file and later copies it back. The
 * static entry points build a short-lived instance holding the project root and the product. The
 * backup directory is the first existing product folder under that root, or the root itself. Xml
 * maps each accepted file name to its backup name, and both operations log the reason and return
 * false, rather than throw, when a check fails or an IOException occurs.
 */
package org.zeroturnaround.jrebel.ide.common.utils;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Backs up an existing rebel.xml or rebel-remote.xml and restores it from that backup.
 */
public class RebelConfBackupUtil {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(RebelConfBackupUtil.class);

  private final File projectRoot;
  private final Product product;

  private RebelConfBackupUtil(@NotNull File projectRoot, @NotNull Product product) {
    this.product = product;
    this.projectRoot = projectRoot;
  }

  /**
   * Backs up an existing rebel.xml or rebel-remote.xml to
   * {projectRoot}/{.idea}/{.rebel.xml.bak} / .{rebel-remote.xml.bak}
   *
   * @param projectRoot project root
   * @param file existing file
   * @param product which product to backup for
   * @return true if successfully backed up, false otherwise
   */
  public static boolean backup(@NotNull File projectRoot, @NotNull File file, @NotNull Product product) {
    log.debug("Trying to backup {} to project root {}", file, projectRoot);
    return new RebelConfBackupUtil(projectRoot, product).backup(file);
  }

  private boolean backup(@NotNull File file) {
    // Fails when the file is missing or is a directory, or when the project root is missing. The
    // product folder is not required, because getBackupDir falls back to the root.
    if (file.exists() && projectRoot.exists() && !file.isDirectory()) {
      // Only exact, case-sensitive name matches are accepted, so any other file name returns false
      // even if the file exists.
      Xml xml = findConfType(file);
      if (xml == null) {
        log.debug("Could not identify xml type");
        return false;
      }
      try {
        // For INTELLIJ with an existing .idea folder, rebel.xml goes to root/.idea/.rebel.xml.bak;
        // without .idea it goes to root/.rebel.xml.bak.
        File targetFile = new File(getBackupDir(), xml.backupName);
        // A directory already holding the backup name is rejected before any copy is tried.
        if (targetFile.isDirectory()) {
          log.warn("Target backup file {} already exists as directory, skipping backing up", targetFile);
          return false;
        }
        org.apache.commons.io.FileUtils.copyFile(file, targetFile);
        log.debug("Successfully backed up {} to {}", file, targetFile);
        return true;
      } catch (IOException e) {
        log.error("Failed to back up " + file, e);
      }
      return false;
    }
    log.debug("File exists: {}, is directory: {}, project root exists: {}", file.exists(), file.isDirectory(), projectRoot.exists());
    return false;
  }

  @Nullable
  private static Xml findConfType(@NotNull File file) {
    for (Xml xml : Xml.values()) {
      if (xml.originalName.equals(file.getName())) {
        return xml;
      }
    }
    return null;
  }

  @NotNull
  private File getBackupDir() {
    File targetFile = projectRoot;
    // The order of backupFolders sets the priority, and the first folder that exists wins.
    // NETBEANS lists none, so it always uses the project root.
    for (String folder : product.backupFolders) {
      File f = new File(projectRoot, folder);
      if (f.exists()) {
        targetFile = f;
        break;
      }
    }
    return targetFile;
  }

  public static boolean restore(@NotNull File projectRoot, @NotNull File targetDir, @NotNull Xml xml, @NotNull Product product) {
    log.debug("Trying to restore {} from project root {} to {}", xml.originalName, projectRoot, targetDir);
    // Copies the backup of the given Xml kind into targetDir under its original name; for example,
    // .rebel.xml.bak becomes targetDir/rebel.xml.
    return new RebelConfBackupUtil(projectRoot, product).restore(targetDir, xml);
  }

  private boolean restore(@NotNull File targetDir, @NotNull Xml xml) {
    File targetFile = new File(targetDir, xml.originalName);
    // Never overwrites an existing configuration file, so restoring over a file that is already
    // present returns false.
    if (targetFile.exists()) {
      log.debug("{} already exists, can't overwrite", targetFile);
      return false;
    }
    File xmlBackup = findBackup(xml);
    if (xmlBackup == null) {
      log.debug("Did not find backed up {}", xml.originalName);
      return false;
    }
    try {
      if (xmlBackup.isDirectory()) {
        log.warn("Cannot restore backed up file {} as it's directory", xmlBackup);
        return false;
      }
      org.apache.commons.io.FileUtils.copyFile(xmlBackup, targetFile);
    } catch (IOException e) {
      log.error(e);
      return false;
    }
    log.debug("Restored existing {} at {} to {}", xml.originalName, xmlBackup.getAbsolutePath(), targetFile.getAbsolutePath());
    return true;
  }

  @Nullable
  private File findBackup(@NotNull Xml xml) {
    // Checks the current backup directory first, then the project root, so a backup made before
    // the product folder existed is still found.
    File preferredBackupDir = getBackupDir();
    File backupFile = new File(preferredBackupDir, xml.backupName);
    if (backupFile.exists()) {
      return backupFile;
    }
    backupFile = new File(projectRoot, xml.backupName);
    if (backupFile.exists()) {
      return backupFile;
    }
    return null;
  }

  public enum Xml {
    REBEL_XML("rebel.xml"),
    REBEL_REMOTE_XML("rebel-remote.xml");

    private final String originalName;
    private final String backupName;

    Xml(String name) {
      this.originalName = name;
      // Computed once per constant, so backupName is fixed for the life of the enum.
      this.backupName = generateBackupName(name);
    }

    private static String generateBackupName(String name) {
      // Adds a leading dot and a trailing ".bak"; for example, rebel-remote.xml becomes
      // .rebel-remote.xml.bak.
      return String.format(".%s.bak", name);
    }
  }

  public enum Product {
    ECLIPSE(".settings"),
    INTELLIJ(".idea"),
    NETBEANS();

    /**
     * Folder names relative to the project root, checked in order by getBackupDir.
     */
    final String[] backupFolders;

    Product(String... directories) {
      backupFolders = directories;
    }
  }

}
