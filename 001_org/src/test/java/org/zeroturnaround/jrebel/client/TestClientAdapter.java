package org.zeroturnaround.jrebel.client;

import java.nio.file.Files;
import java.util.Calendar;

import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;

/** The host of the tests: plain answers, configuration saved at once, the last opened URL kept. */
public class TestClientAdapter extends JRebelClientAdapter {

  public static volatile String lastOpenedUrl;

  public static synchronized void install() {
    try {
      if (System.getProperty("rebel.base") == null) {
        System.setProperty("rebel.base", Files.createTempDirectory("rebel-base").toString());
      }
    }
    catch (Exception e) {
      throw new IllegalStateException(e);
    }
    if (instance == null) {
      instance = new TestClientAdapter();
    }
  }

  @Override
  public void asyncSaveConfiguration(JRebelConfiguration configuration) {
    configuration.save();
  }

  @Override
  public JRebelClientSettings getClientSettings() {
    return new JRebelClientSettings();
  }

  @Override
  public boolean openUrlInExternalBrowser(String url) {
    lastOpenedUrl = url;
    return true;
  }

  @Override
  public Calendar getTrialUntil() {
    return null;
  }

  @Override
  public Boolean hasTrialFootstep() {
    return null;
  }
}
