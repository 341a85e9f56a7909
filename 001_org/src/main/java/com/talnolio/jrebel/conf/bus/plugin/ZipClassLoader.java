package com.talnolio.jrebel.conf.bus.plugin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

/**
 * Class loader over a jar given as a stream (e.g. a plugin jar nested in jrebel.jar).
 * Classes it cannot find itself are taken from the parent.
 */
public class ZipClassLoader extends ClassLoader {

  private final Map<String, byte[]> entries = new HashMap<String, byte[]>();

  public ZipClassLoader(InputStream jar, ClassLoader parent) {
    super(parent);
    // the stream is left open: it may be an entry of an outer zip that is still being read
    ZipInputStream zin = new ZipInputStream(jar);
    try {
      for (ZipEntry entry = zin.getNextEntry(); entry != null; entry = zin.getNextEntry()) {
        if (!entry.isDirectory()) {
          entries.put(entry.getName(), IOUtils.toByteArray(zin));
        }
      }
    }
    catch (IOException e) {
      throw new IllegalArgumentException("Could not read jar", e);
    }
  }

  /** @return the entry of the jar, or <code>null</code> if it has none of that name */
  public InputStream findResourceAsStream(String name) {
    byte[] bytes = entries.get(name);
    return bytes == null ? null : new ByteArrayInputStream(bytes);
  }

  @Override
  public Class<?> findClass(String name) throws ClassNotFoundException {
    byte[] bytes = entries.get(name.replace('.', '/') + ".class");
    if (bytes == null) {
      throw new ClassNotFoundException(name);
    }
    return defineClass(name, bytes, 0, bytes.length);
  }
}
