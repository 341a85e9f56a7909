package org.zeroturnaround.jrebel.client.bootstrap;

import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.commons.codec.digest.DigestUtils;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;

/**
 * The bootstrap jar that goes on the boot class path of a JVM together with JRebel. One jar is made for each
 * JRebel version and JVM, and kept in {@link JRebel#getBootstrapCacheDir()}; its manifest names both.
 */
public class JRebelBootstrapUtil {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(JRebelBootstrapUtil.class);

  /**
   * @param monitor the caller's progress monitor; the caller ends it
   * @return the path of the bootstrap jar for the JVM, made if it is not in the cache yet
   */
  public static synchronized String getBootstrapPath(JRebel jrebel, JavaVM vm, ProgressMonitor monitor) throws Exception {
    String id = jrebel.getFullVersionString() + "|" + vm.getJavaHome().getAbsolutePath() + "|" + vm.getVersion();
    File bootstrapJar = new File(jrebel.getBootstrapCacheDir(), "jrebel-bootstrap-" + DigestUtils.md5Hex(id) + ".jar");
    if (!bootstrapJar.isFile()) {
      log.info("Creating bootstrap jar " + bootstrapJar + " for " + id);
      bootstrapJar.getParentFile().mkdirs();
      Manifest manifest = new Manifest();
      Attributes attributes = manifest.getMainAttributes();
      attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
      attributes.putValue("JRebel-Version", jrebel.getFullVersionString());
      attributes.putValue("Java-Home", vm.getJavaHome().getAbsolutePath());
      attributes.putValue("Java-Version", vm.getVersion());
      File tmp = new File(bootstrapJar.getPath() + ".tmp");
      try (FileOutputStream out = new FileOutputStream(tmp)) {
        new JarOutputStream(out, manifest).close();
      }
      if (!tmp.renameTo(bootstrapJar)) {
        throw new IllegalStateException("Could not create " + bootstrapJar);
      }
    }
    return bootstrapJar.getAbsolutePath();
  }
}
