package org.zeroturnaround.javarebel.integration.monitor;

import java.security.PrivilegedAction;
import java.util.zip.Adler32;
import java.util.zip.Checksum;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.SecurityController;
import org.zeroturnaround.javarebel.support.FileResource;

/**
 * A monitored {@link Resource}.
 *
 */
public class MonitoredResource {
  /** The monitored resource handle. */
  public final Resource res;

  /** Last file modification time. */
  private long lastModified;
  
  /**
   * Adler32 checksum of the resource content; 0 when hashing is disabled or no content is available.
   */
  private long hash = 0L;

  /** Constructs a monitored resource. */
  public MonitoredResource(Resource res) {
    // Content hashing is on by default.
    this(res, true);
  }
  
  /** Constructs a monitored resource. */
  public MonitoredResource(Resource res, boolean useHash) {
    this.res = res;
    lastModified = res.lastModified();
    // A hash of 0 switches off the content comparison in isModified().
    if (useHash) hash = getHash();
  }
  
  /**
   * This is <code>synchronized</code> and runs without a security manager.
   * 
   * @return true if the resource has changed, false otherwise.
   */
  public synchronized boolean modified() {
    return SecurityController.doWithoutSecurityManager(new PrivilegedAction<Boolean>() {
      public Boolean run() {
        return isModified();
      }
    });
  }
  
  /**
   * @return true if the resource has changed, false otherwise.
   */
  private boolean isModified() {
    // Only a newer timestamp counts; a timestamp that moves backwards is never reported.
    if (res.lastModified() > lastModified) {
      lastModified = res.lastModified();
      
      // Example: the timestamp goes from 1000 to 2000 with identical bytes; lastModified becomes
      // 2000 and false is returned.
      if (hash != 0L) {
        long newHash = getHash(); 
        if (hash != newHash) {
          hash = newHash;
          return true;
        } else {
          return false; // lastModified was changed, but content still matches
        }
      } else {
        return true;
      }
    } else {
      return false;
    }
  }
  
  
  private long getHash() {
    // Resources with no timestamp and directories are not hashed, so they are compared by
    // timestamp only.
    if ((res.lastModified() == 0) || (res instanceof FileResource) && ((FileResource) res).getFile().isDirectory()) {
      return 0L;
    } else {
      byte[] bytes = res.getBytes();
      if (bytes == null) {
        return 0L;
      } else {        
        Checksum checksum = new Adler32();
        checksum.update(bytes, 0, bytes.length);
        return checksum.getValue();
      }
    }
  }

  /**
   * Returns the resource description.
   * This is used in MonitoredResourceManager#modified.
   */
  public String toString() {
    return res.toString();
  }
}
