/*
 * File helpers that copy between files, URLs and streams while closing every stream they open,
 * skip a copy when the Adler-32 checksums match, delete recursively with an error on failure, read
 * an extension and test whether a directory is writable.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.zip.Adler32;
import java.util.zip.Checksum;

import org.apache.commons.io.FileUtils;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 *  util class to perform file operations
 * 
 */
public class FileUtil {

  private static final Logger log = LoggerFactory.getLogger("Util");

  /**
   *  Copies src file to dst file.
   *  If the dst file does not exist, it is created
   *  
   */
  public static void copyFile( File srcFile,  File destFile) throws IOException {
    if (log.isEnabled()) {
      log.log("Copying " + srcFile + " to " + destFile);
    }

    
    // The input is opened before the try, so if that fails nothing is left open; if opening the
    // output fails, the finally still closes the input. FileOutputStream truncates an existing
    // destination.
    InputStream in = new FileInputStream(srcFile);
    OutputStream out = null;

    try {
      // Ensure that the destination is always empty
      out = new FileOutputStream(destFile);
      copy(in, out);
    } finally {
      closeQuietly(in);
      closeQuietly(out);
    }
  }
  
  /**
   * Returns false without writing only when the file exists and its Adler-32 equals that of the
   * URL content; both are read fully into memory, and different content with an equal checksum
   * counts as unchanged. Otherwise the URL is opened again and copied, and the method returns
   * true.
   */
  public static boolean copyIfChanged(URL url, File outputFile) throws IOException {
    if (outputFile.exists()) {
      // check checksum
      Checksum checkFile = new Adler32();
      byte[] bytes = IoUtil.getBytesAndClose( new FileInputStream(outputFile) );
      checkFile.update(bytes,0,bytes.length);

      Checksum checkUrl = new Adler32();
      bytes = IoUtil.getBytesAndClose( url.openStream() );
      checkUrl.update(bytes,0,bytes.length);
      
      if (checkFile.getValue() == checkUrl.getValue()) {
        // no changes
        return false;
      }
    }

    // file is missing or its checksum differs from the url content
    copyAndClose(url.openStream(), outputFile);

    return true;
  }

  
  /**
   * Takes ownership of in, which is closed on every path, as is the output.
   */
  public static void copyAndClose(InputStream in, File outputFile) throws IOException {

    OutputStream out = null;

    try {
      out = new FileOutputStream(outputFile);
      copy(in, out);
    } finally {
      closeQuietly(in);
      closeQuietly(out);
    }
  }


  /**
   * Copies in 4096-byte chunks until read returns -1; neither stream is flushed or closed here.
   */
  private static void copy(InputStream in, OutputStream out) throws IOException {
    byte[] buf = new byte[4096];
    int i = 0;
    while ((i = in.read(buf)) != -1) {
      out.write(buf, 0, i);
    }
  }

  public static void forceDelete(File file) throws IOException {
    if (log.isEnabled()) {
      log.log("Deleting " + file);
    }

    doForceDelete(file);

    if (log.isEnabled()) {
      log.log("Deleted " + file);
    }
  }

  /**
   * Deletes children depth first so each directory is empty when its own delete runs; if listFiles
   * returns null, the directory delete is still attempted and fails if it is not empty.
   */
  private static void doForceDelete(File file) throws IOException {
    if (file.isDirectory()) {
      File[] files = file.listFiles();
      if (files != null) {
        for (int i = 0; i < files.length; i++) {
          doForceDelete(files[i]);
        }
      }
    }

    delete(file);
  }

  
  /**
   * Runs the delete inside doPrivileged; a false result, including for a file that does not exist,
   * becomes an IOException.
   */
  private static void delete(final File file) throws IOException {
    Boolean deleted = AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
      public Boolean run() {
        return file.delete();
      }
    });

    if (!deleted) {
      throw new IOException("Could not delete " + file);
    }
  }

  /**
   * Searches the whole path, so "a/b.tar.gz" gives "gz", a path ending in '.' gives "" and a path
   * with no dot gives null.
   */
  public static String getExtension(File file) {
    String path = file.getPath();

    int i = path.lastIndexOf('.');

    return (i == -1) ? null : path.substring(i + 1);
  }

  private static void closeQuietly(InputStream in) {
    if (in != null) {
      try {
        in.close();
      } catch (IOException e) {
      }
    }
  }

  private static void closeQuietly(OutputStream out) {
    if (out != null) {
      try {
        out.close();
      } catch (IOException e) {
      }
    }
  }

  /**
   * True only if dir exists or can be created, is a readable and writable directory, and a test
   * file can be made in it that is readable and writable; the test file is removed in the finally.
   */
  public static boolean canWriteToDir(File dir) {
    if (dir == null) {
      return false;
    }

    if (!dir.exists()) {
      // Try to create dir
      if (!dir.mkdirs()) {
        return false;
      }
    }

    if (dir.isDirectory() && dir.canRead() && dir.canWrite()) {
      // The suffix is the current milliseconds modulo 1000, from 0 to 999; for example, a time
      // ending in 123456 gives "permissions_check_456".
      String tempFileName = "permissions_check_" + (System.currentTimeMillis() % 1000);
      File tempFile = new File(dir, tempFileName);
      try {
        tempFile.createNewFile();
        return tempFile.canRead() && tempFile.canWrite();
      } catch (IOException e) {
        return false;
      } catch (SecurityException e) {
        return false;
      } finally {
        FileUtils.deleteQuietly(tempFile);
      }
    }

    return false;
  }
  
}
