/*
 * Keeps a map from string keys to byte arrays in one file that several threads and processes can
 * share. Each write operation opens the file, takes an exclusive channel lock, reloads the file if
 * its modification time is newer than the last read or write, changes the in-memory map, writes
 * the whole map back compressed, and closes the file. Reads take the lock only when the file looks
 * newer. A null value marks a removed key, and null entries are left out of the file.
 */
package org.zeroturnaround.javarebel.preferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.FileLockInterruptionException;
import java.nio.channels.OverlappingFileLockException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.slf4j.LoggerFactory;

class FileStore {

  static final String STORE_ENCODING = "UTF-8";

  private final File file;

  /**
   * In-memory copy of the file's contents. A reload replaces the whole map.
   */
  private Map<String, byte[]> data = new HashMap<String, byte[]>();

  /**
   * File modification time recorded after the last reload or commit. A newer file time means
   * another writer has changed the file.
   */
  private long lastRead = 0;

  /**
   * Open only between lock() and unlock(), and null otherwise.
   */
  private RandomAccessFile raf;

  public FileStore(File file) {
    this.file = file;
  }

  /**
   * The lock is taken only when a reload is needed. unlock() in finally still runs when no lock
   * was taken, because it checks raf for null.
   */
  public synchronized byte[] get(String key) {
    try {
      if (needsUpdate()) {
        lock();
        update();
      }
      return data.get(key);
    } finally {
      unlock();
    }
  }

  private boolean needsUpdate() {
    return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
      public Boolean run() {
        return file.lastModified() > lastRead;
      }
    });
  }

  public synchronized void put(String key, byte[] value) {
    try {
      lock();
      update();
      data.put(key, value);
      commit();
    } finally {
      unlock();
    }
  }

  public void remove(String key) {
    put(key, null);
  }

  public void clear() {
    runTransaction(new PreferencesOperation() {
      @Override
      public void execute(Map<String, byte[]> currentMap) {
        // Keys are set to null instead of being removed. Replacing the value of an existing key
        // does not change the map's structure, so the iteration does not fail, and marshal then
        // leaves every key out.
        for (String key : currentMap.keySet()) {
          currentMap.put(key, null);
        }
      }
    });
  }

  public synchronized void runTransaction(PreferencesOperation transaction) {
    try {
      lock();
      update();
      transaction.execute(data);
      commit();
    } catch (RuntimeException e) {
      // An interrupted wait for the file lock reaches here wrapped by lock(). The transaction is
      // dropped without writing anything.
      if (e.getCause() instanceof FileLockInterruptionException) {
        LoggerFactory.getLogger("Filestore").info("Transaction failed: " + e.getMessage(), e.getCause());
        return;
      }
      throw e;
    } finally {
      unlock();
    }
  }

  private void lock() {
    AccessController.doPrivileged(new PrivilegedAction<Void>() {
      public Void run() {
        try {
          if (!file.exists()) {
            file.getParentFile().mkdirs();
            file.createNewFile();
          }
          raf = new RandomAccessFile(file, "rw");
          // This exception means a channel in this JVM already holds the lock, so the loop yields
          // until that holder closes its file. A lock held by another process blocks inside lock()
          // instead.
          while (true) {
            try {
              raf.getChannel().lock();
              break;
            } catch (OverlappingFileLockException e) {
              Thread.yield();
            }
          }
          // An empty file holds no entries. update() may skip the reload because the file time is
          // not newer, so the stale map is cleared here.
          if (raf.length() == 0) data.clear();
          return null;
        } catch (IOException e) {
          throw new RuntimeException(e);
        }
      }
    });
  }

  private void unlock() {
    if (raf != null)
      try {
        raf.close();
        raf = null;
      } catch (IOException e) {}
  }

  private void update() {
    AccessController.doPrivileged(new PrivilegedAction<Void>() {
      public Void run() {
        if (file.lastModified() > lastRead) {
          try {
            // The freshly opened file is at position 0, so the whole file is read into the buffer.
            byte[] buf = new byte[(int) raf.length()];
            raf.read(buf);
            data = unmarshal(buf);
            lastRead = file.lastModified();
          } catch (IOException e) {
            throw new RuntimeException(e);
          }
        }
        return null;
      }
    });
  }

  private void commit() {
    AccessController.doPrivileged(new PrivilegedAction<Void>() {
      public Void run() {
        try {
          byte[] marshalled = marshal(data);
          raf.setLength(marshalled.length);
          raf.seek(0);
          raf.write(marshalled);
          // The file time is pushed 1000 ms forward so that a write landing in the same timestamp
          // tick as another instance's last read still appears newer to that instance. lastRead
          // follows the new time, so this instance does not reload its own write.
          file.setLastModified(file.lastModified() + 1000);
          lastRead = file.lastModified();
          return null;
        } catch (IOException e) {
          throw new RuntimeException(e);
        }
      }
    });
  }

  /**
   * Each non-null entry is written as a 4-byte big-endian key length, the UTF-8 key, a 4-byte
   * value length, and the value. The whole stream is then deflated. For example, key "a" with one
   * value byte gives 10 bytes before compression. With no entries the result is a zero-length
   * array.
   */
  private static byte[] marshal(Map<String, byte[]> data) throws IOException {
    ByteBuffer intBuf = ByteBuffer.allocate(4);
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    for (Map.Entry<String, byte[]> e : data.entrySet()) {
      if (e.getValue() == null) continue;
      byte[] keyBytes = e.getKey().getBytes(STORE_ENCODING);
      intBuf.clear();
      intBuf.putInt(keyBytes.length);
      bos.write(intBuf.array());
      bos.write(keyBytes);
      byte[] valueBytes = e.getValue();
      intBuf.clear();
      intBuf.putInt(valueBytes.length);
      bos.write(intBuf.array());
      bos.write(valueBytes);
    }
    if (bos.size() == 0) return new byte[0];
    ByteArrayOutputStream compressed = new ByteArrayOutputStream();
    DeflaterOutputStream deflater = new DeflaterOutputStream(compressed);
    deflater.write(bos.toByteArray());
    deflater.close();
    return compressed.toByteArray();
  }

  private Map<String, byte[]> unmarshal(byte[] buffer) {
    Map<String, byte[]> map = new HashMap<String, byte[]>();
    // A zero-length file is what marshal writes for an empty map, so it is read as no entries.
    if (buffer.length == 0) return map;
    try {
      InputStream in = new InflaterInputStream(new ByteArrayInputStream(buffer));
      ByteArrayOutputStream decompressed = new ByteArrayOutputStream();
      copy(in, decompressed);
      ByteBuffer dbuf = ByteBuffer.wrap(decompressed.toByteArray());
      while (dbuf.hasRemaining()) {
        byte[] key = new byte[dbuf.getInt()];
        dbuf.get(key);
        byte[] value = new byte[dbuf.getInt()];
        dbuf.get(value);
        map.put(new String(key, STORE_ENCODING), value);
      }
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    } catch (IOException e) {
      // If decompression fails, the file is truncated and the entries parsed so far are returned.
      LoggerFactory.getLogger("Filestore")
          .error("Failed to read file store", e);
      try {
        raf.setLength(0);
      } catch (IOException e1) {}
    }
    return map;
  }

  private static void copy(InputStream in, OutputStream out) throws IOException {
    byte[] buffer = new byte[4096];
    int read;
    while ((read = in.read(buffer)) != -1) {
      out.write(buffer, 0, read);
    }
  }
}
