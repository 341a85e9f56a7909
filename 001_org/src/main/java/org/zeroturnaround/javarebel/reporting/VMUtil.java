package org.zeroturnaround.javarebel.reporting;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class VMUtil {

  public static boolean runsInDocker() {
    if (new File("/.dockerenv").exists()) {
      return true;
    }
    try {
      return new String(Files.readAllBytes(new File("/proc/1/cgroup").toPath()), StandardCharsets.UTF_8).contains("docker");
    } catch (IOException e) {
      return false;
    }
  }

  public static boolean isVagrantDetected() {
    return new File("/vagrant").isDirectory() || "vagrant".equals(System.getProperty("user.name"));
  }
}
