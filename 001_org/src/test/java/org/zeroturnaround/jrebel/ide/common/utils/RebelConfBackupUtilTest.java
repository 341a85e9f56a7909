package org.zeroturnaround.jrebel.ide.common.utils;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.zeroturnaround.jrebel.client.TestClientAdapter;
import org.zeroturnaround.jrebel.ide.common.utils.RebelConfBackupUtil.Product;
import org.zeroturnaround.jrebel.ide.common.utils.RebelConfBackupUtil.Xml;

/** Backing up rebel.xml / rebel-remote.xml as .<name>.bak and restoring it. */
public class RebelConfBackupUtilTest {

  @Test
  public void backupAndRestore() throws Exception {
    TestClientAdapter.install();
    File root = Files.createTempDirectory("project").toFile();
    File resources = new File(root, "src/main/resources");
    resources.mkdirs();
    File rebelXml = new File(resources, "rebel.xml");
    Files.writeString(rebelXml.toPath(), "<application/>");
    new File(root, ".settings").mkdir();

    assertTrue(RebelConfBackupUtil.backup(root, rebelXml, Product.ECLIPSE));
    assertEquals("<application/>", Files.readString(new File(root, ".settings/.rebel.xml.bak").toPath()));
    assertFalse(RebelConfBackupUtil.restore(root, resources, Xml.REBEL_XML, Product.ECLIPSE));
    rebelXml.delete();
    assertTrue(RebelConfBackupUtil.restore(root, resources, Xml.REBEL_XML, Product.ECLIPSE));
    assertEquals("<application/>", Files.readString(rebelXml.toPath()));
    assertFalse(RebelConfBackupUtil.restore(root, resources, Xml.REBEL_REMOTE_XML, Product.ECLIPSE));
  }

  @Test
  public void backupFolderIsTheProductsOrTheProjectRoot() throws Exception {
    TestClientAdapter.install();
    File root = Files.createTempDirectory("project").toFile();
    File remoteXml = new File(root, "rebel-remote.xml");
    Files.writeString(remoteXml.toPath(), "<rebel-remote/>");
    new File(root, ".idea").mkdir();

    assertTrue(RebelConfBackupUtil.backup(root, remoteXml, Product.ECLIPSE)); // no .settings
    assertTrue(new File(root, ".rebel-remote.xml.bak").isFile());
    assertTrue(RebelConfBackupUtil.backup(root, remoteXml, Product.INTELLIJ));
    assertTrue(new File(root, ".idea/.rebel-remote.xml.bak").isFile());
    assertFalse(RebelConfBackupUtil.backup(root, new File(root, "pom.xml"), Product.NETBEANS));
    assertFalse(RebelConfBackupUtil.backup(root, new File(root, "rebel.xml"), Product.NETBEANS));
  }
}
