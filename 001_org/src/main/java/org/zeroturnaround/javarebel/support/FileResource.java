package org.zeroturnaround.javarebel.support;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.IoUtil;

/**
 * A resource that is a file or a folder.
 */
public class FileResource implements Resource {

  private final File file;

  public FileResource(File file) {
    this.file = file;
  }

  public File getFile() {
    return file;
  }

  public long lastModified() {
    return file.lastModified();
  }

  /** @return the file's content; null for a folder or a file that cannot be read */
  public byte[] getBytes() {
    try {
      return file.isFile() ? IoUtil.getBytesAndClose(new FileInputStream(file)) : null;
    } catch (IOException e) {
      return null;
    }
  }

  public String toString() {
    return file.getPath();
  }
}
