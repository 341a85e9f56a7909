package org.zeroturnaround.jrebel.client.config;

import com.talnolio.jrebel.conf.bus.plugin.PluginInfo;
import com.talnolio.jrebel.conf.bus.plugin.PluginUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * A plugin jar of the user's, listed in <code>rebel.plugins</code> of jrebel.properties.
 */
public class CustomPlugin {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(CustomPlugin.class);

  public File file;

  public boolean enabled;

  /** read from the jar by {@link #initializeFromFile()}; null until then or if the jar is not a plugin */
  public PluginInfo info;

  public CustomPlugin(File file, boolean enabled) {
    this.file = file;
    this.enabled = enabled;
  }

  /** @return whether the jar is a readable plugin; its description is then available from {@link #getInfo()} */
  public boolean initializeFromFile() {
    InputStream in = null;
    try {
      in = new FileInputStream(file);
      info = PluginUtil.readInfo(in, file.getName());
    }
    catch (Exception e) {
      log.warn("Could not read plugin " + file + ": " + e);
      info = null;
    }
    finally {
      IOUtils.closeQuietly(in);
    }
    return info != null;
  }

  public PluginInfo getInfo() {
    return info;
  }
}
