/*
 * STAND-IN (stubs/) for the JRebel agent runtime: a listener for changes under a watched file or folder
 * (see ResourceIntegration).
 */
package org.zeroturnaround.javarebel;

import java.io.File;

public interface FileEventListener {

  /** @return true to hear about the sub-folders of a watched folder too */
  boolean isRecursive();

  void onFileAdd(File file);

  void onFileChange(File file);

  void onFileRemove(File file);

  void onFileDirty(File file);

  /** The watch failed: changes may have been missed. */
  void onFailure();
}
