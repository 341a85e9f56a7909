package org.zeroturnaround.javarebel.integration.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.support.FileResource;

/** File monitoring on the stand-in agent's polling file listeners (check interval 100 ms). */
public class FileMonitoringTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @BeforeClass
  public static void shortCheckInterval() {
    System.setProperty("rebel.check_interval", "100");
  }

  /** @return whether the monitor turns dirty within 600 ms */
  private static boolean dirty(FileMonitorAdapter monitor) throws InterruptedException {
    for (int i = 0; i < 12; i++) {
      if (monitor.isDirty()) {
        return true;
      }
      Thread.sleep(50);
    }
    return false;
  }

  private static void write(File file, String content, long ageMillis) throws IOException {
    Files.write(file.toPath(), content.getBytes("UTF-8"));
    file.setLastModified(System.currentTimeMillis() - ageMillis);
  }

  @Test
  public void fileAndFolderAreDirtyAfterChangeAddAndRemoveAndCleanOnceRead() throws Exception {
    File conf = tmp.newFile("app.xml");
    write(conf, "<app/>", 10000);
    FileMonitorAdapter fileMonitor = new FileMonitorAdapter();
    fileMonitor.addFile(conf);
    FileMonitorAdapter folderMonitor = new FileMonitorAdapter();
    folderMonitor.addFile(tmp.getRoot());
    assertFalse(dirty(fileMonitor) || dirty(folderMonitor));

    write(conf, "<app id='1'/>", 0);
    assertTrue(dirty(fileMonitor));
    assertTrue(dirty(folderMonitor));
    assertFalse(dirty(fileMonitor) || dirty(folderMonitor));

    tmp.newFile("added.xml");
    assertTrue(dirty(folderMonitor));
    assertTrue(conf.delete());
    assertTrue(dirty(fileMonitor));
    assertTrue(dirty(folderMonitor));

    folderMonitor.destroy();
    tmp.newFile("after-destroy.xml");
    assertFalse(dirty(folderMonitor));
  }

  @Test
  public void singleFileFolderRecursiveAndOnlyAddSeeWhatTheyWatch() throws Exception {
    File conf = tmp.newFile("app.xml");
    File sub = tmp.newFolder("sub");
    FileMonitorAdapter fileMonitor = new FileMonitorAdapter();
    fileMonitor.addFile(conf);
    FileMonitorAdapter folderMonitor = new FileMonitorAdapter();
    folderMonitor.addFile(tmp.getRoot());
    FileMonitorAdapter recursiveMonitor = new FileMonitorAdapter();
    recursiveMonitor.addRecursiveDir(tmp.getRoot().toURI().toURL());
    FileMonitorAdapter onlyAddMonitor = new FileMonitorAdapter(true);
    onlyAddMonitor.addFile(tmp.getRoot());

    write(new File(sub, "deep.xml"), "<deep/>", 0);
    assertTrue(dirty(recursiveMonitor));
    assertFalse(dirty(folderMonitor));

    write(conf, "<app id='2'/>", -5000);
    assertTrue(dirty(fileMonitor));
    assertTrue(dirty(folderMonitor));
    assertFalse(dirty(onlyAddMonitor));

    write(tmp.newFile("sibling.xml"), "<s/>", 0);
    assertTrue(dirty(onlyAddMonitor));
    assertFalse(dirty(fileMonitor));
  }

  @Test
  public void resourceIsModifiedWhenItsContentChangesNotWhenTouched() throws Exception {
    File file = tmp.newFile("rebel.properties");
    write(file, "a=1", 10000);
    MonitoredResource resource = new MonitoredResource(new FileResource(file));
    file.setLastModified(System.currentTimeMillis() - 5000);
    assertFalse(resource.modified());
    write(file, "a=2", 0);
    assertTrue(resource.modified());
    assertFalse(resource.modified());
  }

  @Test
  public void managerKeepsTheConfigFilesOfABuilderAndTellsWhichChanged() throws Exception {
    File web = tmp.newFile("web.xml");
    File beans = tmp.newFile("beans.xml");
    File first = tmp.newFile("first.properties");
    File second = tmp.newFile("second.properties");
    for (File file : new File[] { web, beans, first, second }) {
      write(file, file.getName(), 10000);
    }
    Object framework = new Object();
    MonitoredResourceManager.beginConf(framework);
    MonitoredResourceManager.registerConf(web.toURI().toURL());
    MonitoredResourceManager.registerConf(beans.toURI().toString());
    MonitoredResourceManager.registerConf("not a url");
    MonitoredResourceManager.endConf();
    MonitoredResourceManager.registerConf(new MonitoredResource(new FileResource(first)), framework);
    MonitoredResourceManager.registerConf(new MonitoredResource(new FileResource(second)), framework);
    assertTrue(MonitoredResourceManager.confRegistered(beans.toURI().toString(), framework));
    assertFalse(MonitoredResourceManager.confRegistered(beans.toURI().toString(), new Object()));

    write(beans, "<beans id='1'/>", 0);
    write(first, "changed", 0);
    Thread.sleep(150);
    assertEquals(new HashSet<String>(Arrays.asList(beans.getPath(), first.getPath())), MonitoredResourceManager.modified(framework));
    assertEquals(Collections.emptySet(), MonitoredResourceManager.modified(framework)); // checked again too soon
  }
}
