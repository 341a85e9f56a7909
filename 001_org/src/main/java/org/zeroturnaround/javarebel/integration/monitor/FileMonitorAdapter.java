/*
 * Tracks whether a set of files and directories has changed. It registers three listeners with the
 * resource integration and polls their flags from isDirty. addFile and addRecursiveDir
 * canonicalize each path, skip paths already in monitoredFiles, and attach a listener to the
 * parent directory of a plain file, to a directory, or recursively to a tree. Listeners only raise
 * their own dirty flag or the shared failed flag. isDirty, holding the files lock and acting at
 * most once per check interval, turns those flags into a result and then clears them through
 * reset.
 */
package org.zeroturnaround.javarebel.integration.monitor;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.ResourceIntegrationFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.support.ResourceUtils;

/**
 * Monitors changes in files and directories.
 * Notifies about changes through {@link #isDirty()} method.
 * 
 */
public class FileMonitorAdapter {

  /**
   * Compared against System.currentTimeMillis, so it is treated as milliseconds.
   */
  private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();

  // Holds canonical files and directories that are being monitored.
  private final Set<File> monitoredFiles = Collections.synchronizedSet(new HashSet<File>());
  // Holds timestamps of monitored files.
  private final Map<File, Long> files = Collections.synchronizedMap(new HashMap<File, Long>());

  private final DirtyListener innerDirListener = new DirtyListener(false);
  /**
   * The integration gets the WeakUtil wrapper, while the inner listener keeps its own field
   * because isDirty reads its dirty flag directly.
   */
  private final FileEventListener listenerDir = WeakUtil.weak(innerDirListener);

  private final DirtyListener innerFileListener = new DirtyListener(false);
  private final FileEventListener listenerFile = WeakUtil.weak(innerFileListener);

  private final DirtyListener innerRecursiveListener = new DirtyListener(true);
  private final FileEventListener listenerRecursive = WeakUtil.weak(innerRecursiveListener);
  
  private final boolean onlyAdd;

  // Updated in reset().
  private volatile long lastScan = System.currentTimeMillis();

  /**
   * Once set, reset never clears this, so every isDirty call after the interval returns true.
   */
  private volatile boolean failed = false;

  /**
   * Set by any directory or recursive registration and never cleared, not even by destroy.
   */
  private volatile boolean directories = false;

  public FileMonitorAdapter() {
    this(false);
  }

  /**
   * @param onlyAdd if true only new files matter.
   */
  public FileMonitorAdapter(boolean onlyAdd) {
    this.onlyAdd = onlyAdd;
    
    LoggerFactory.getLogger("Util").info("Created " + MiscUtil.identityToString(this) + " with d=" +
        MiscUtil.identityToString(listenerDir) + " and f=" +
        MiscUtil.identityToString(listenerFile) + "and r=" +
        MiscUtil.identityToString(listenerRecursive));
  }

  public void addFile(File f) {
    try {
      f = f.getCanonicalFile();
    } catch (IOException e) {
      f = f.getAbsoluteFile();
    }

    // A path that does not exist yet is dropped, so it is not watched even if it appears later.
    if (!f.exists() || !monitoredFiles.add(f)) {
      return;
    }

    if (!f.isDirectory()) {
      // Notice that we store the canonical file in a map.
      files.put(f, f.lastModified());
      // Listening on the parent directory means any sibling's change also raises the flag, so
      // checkFiles compares stored timestamps to confirm.
      if (!ResourceIntegrationFactory.getInstance().addFileListener(f.getParentFile(), listenerFile)) {
        failed = true;
       }
    } else {
      directories = true;
      if (!ResourceIntegrationFactory.getInstance().addFileListener(f, listenerDir)) {
        failed = true;
      }
    }
  }

  public void addRecursiveDir(URL url) {
    if (ResourceUtils.isFileURL(url)) {
      addRecursiveDir(ResourceUtils.getFile(url));
    }
  }

  public void addRecursiveDir(RebelSource rebelSource) {
    addRecursiveDir(rebelSource.getDir());
  }

  public void addRecursiveDir(File f) {
    directories = true;

    try {
      f = f.getCanonicalFile();
    } catch (IOException e) {
      f = f.getAbsoluteFile();
    }

    // There is no existence check here, so a missing path is marked as monitored without a
    // listener and still sets directories.
    if (!monitoredFiles.add(f)) {
      return;
    }

    if (f.isDirectory() && !ResourceIntegrationFactory.getInstance().addFileListener(f, listenerRecursive)) {
      failed = true;
    }
  }

  /**
   * @return true directories and files have changed since the previous call. 
   */
  public boolean isDirty() {
    synchronized (files) {
      // With a 3000 ms interval and lastScan at 10000, a call at 12000 returns false even if flags
      // are raised; they stay pending until a call after 13000.
      if ((lastScan + CHECK_INTERVAL < System.currentTimeMillis())
          && (failed || isAnyDirty() || !ResourceIntegrationFactory.getInstance().isEnabled())) {

        boolean result = failed;
        // directories changed
        if (directories && (innerDirListener.dirty || innerRecursiveListener.dirty)) {
          result = true;
        }

        // file changed
        if (innerFileListener.dirty && (!failed || !directories)) {
          result |= checkFiles();
        }

        // Flags are cleared even when result is false, for example when the file flag fired but no
        // timestamp differed.
        reset();
        return result;
      } else {
        return false;
      }
    }
  }

  private boolean checkFiles() {
    StopWatch sw = LoggerFactory.getLogger("Util").createStopWatch("DirtyCheck");
    try {
      boolean result = false;
      // Iterating a synchronized map's key set needs the map lock, which isDirty holds.
      for (File f : files.keySet()) {
        long last = f.lastModified();
        // Any difference counts, so an older timestamp or a deleted file's 0 is also reported as a
        // change.
        if (last != files.get(f)) {
          files.put(f, last);
          result = true;
        }
      }
      return result;
    } finally {
      if (sw != null) {
        sw.stop();
      }
    }
  }

  private boolean isAnyDirty() {
    return innerDirListener.dirty || innerFileListener.dirty || innerRecursiveListener.dirty;
  }

  /**
   * Being public, a call from outside isDirty discards pending changes and restarts the interval.
   */
  public void reset() {
    innerDirListener.reset();
    innerFileListener.reset();
    innerRecursiveListener.reset();
    lastScan = System.currentTimeMillis();
  }

  public String toString() {
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
    return MiscUtil.identityToString(this)
        + " scanned at " + dateFormat.format(new Date(this.lastScan))
        + (isAnyDirty() ? " dirty" : "")
        + (failed ? " failed" : "")
        + (directories ? " directories" : "")
        + (files.size() > 0 ? " files:" + files.size() : "");
  }

  public void destroy() {
    ResourceIntegrationFactory.getInstance().removeFileListener(listenerDir);
    ResourceIntegrationFactory.getInstance().removeFileListener(listenerFile);
    ResourceIntegrationFactory.getInstance().removeFileListener(listenerRecursive);
    files.clear();
    // Clearing monitoredFiles lets the same paths be added again later.
    monitoredFiles.clear();
  }

  private class DirtyListener implements FileEventListener {

    private final boolean recursive;

    volatile boolean dirty;

    DirtyListener(boolean recursive) {
      this.recursive = recursive;
    }

    @Override
    public boolean isRecursive() {
      return this.recursive;
    }

    @Override
    public void onFileAdd(File file) {
      this.dirty = true;
    }

    @Override
    public void onFileChange(File file) {
      // With onlyAdd, changes and removals are ignored, but onFileDirty still marks the listener.
      if (!FileMonitorAdapter.this.onlyAdd) {
        this.dirty = true;
      }
    }

    @Override
    public void onFileRemove(File file) {
      if (!FileMonitorAdapter.this.onlyAdd) {
        this.dirty = true;
      }
    }

    @Override
    public void onFileDirty(File file) {
      this.dirty = true;
    }

    @Override
    public void onFailure() {
      // Sets the adapter-wide failed flag, not this listener's flag, so it survives reset.
      FileMonitorAdapter.this.failed = true;
    }

    void reset() {
      this.dirty = false;
    }

    public String toString() {
      return MiscUtil.identityToString(this) +
          (recursive ? " is recursive" : "")
          + (dirty ? " is dirty" : "")
          + " in " + MiscUtil.identityToString(FileMonitorAdapter.this);
    }
  }
}
