/*
 * STAND-IN (stubs/) for the JRebel agent runtime's file-listener registry. The agent watches files
 * and folders natively; here a daemon thread polls every watched file or folder at the check interval
 * (Configuration) and tells its listener which files were added, changed (last-modified) or removed.
 * A folder is watched with its files and sub-folders (their presence only), and with what is in its
 * sub-folders when the listener is recursive.
 */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class ResourceIntegration {

  private final List<Watch> watches = new CopyOnWriteArrayList<Watch>();
  private Timer timer;

  /** @return false if the file or folder does not exist */
  public synchronized boolean addFileListener(File file, FileEventListener listener) {
    if (!file.exists()) {
      return false;
    }
    watches.add(new Watch(file, listener));
    if (timer == null) {
      int interval = ConfigurationFactory.getInstance().getCheckInterval();
      timer = new Timer("JRebel file listener stand-in", true);
      timer.schedule(new TimerTask() {
        public void run() {
          for (Watch watch : watches) {
            watch.poll();
          }
        }
      }, interval, interval);
    }
    return true;
  }

  public void removeFileListener(FileEventListener listener) {
    for (Watch watch : watches) {
      if (watch.listener == listener) {
        watches.remove(watch);
      }
    }
  }

  public boolean isEnabled() {
    return true;
  }

  private static class Watch {
    final File root;
    final FileEventListener listener;
    final boolean recursive;
    Map<File, Long> seen;

    Watch(File root, FileEventListener listener) {
      this.root = root;
      this.listener = listener;
      this.recursive = listener.isRecursive();
      this.seen = scan();
    }

    void poll() {
      if (root.isDirectory() && root.listFiles() == null) {
        listener.onFailure();
        return;
      }
      Map<File, Long> now = scan();
      for (Map.Entry<File, Long> e : now.entrySet()) {
        Long before = seen.get(e.getKey());
        if (before == null) {
          listener.onFileAdd(e.getKey());
        } else if (!before.equals(e.getValue())) {
          listener.onFileChange(e.getKey());
        }
      }
      for (File gone : new HashSet<File>(seen.keySet())) {
        if (!now.containsKey(gone)) {
          listener.onFileRemove(gone);
        }
      }
      seen = now;
    }

    private Map<File, Long> scan() {
      Map<File, Long> files = new HashMap<File, Long>();
      if (root.isFile()) {
        files.put(root, root.lastModified());
      } else {
        scan(root, files);
      }
      return files;
    }

    private void scan(File dir, Map<File, Long> files) {
      File[] children = dir.listFiles();
      for (int i = 0; children != null && i < children.length; i++) {
        files.put(children[i], children[i].isDirectory() ? 0L : children[i].lastModified());
        if (recursive && children[i].isDirectory()) {
          scan(children[i], files);
        }
      }
    }
  }
}
