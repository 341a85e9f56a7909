package org.zeroturnaround.jrebel.client.spi;

import java.util.Calendar;

import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * What the host (an IDE or the standalone tool) provides to the JRebel client. The host sets
 * {@link #instance} before any client class is used.
 */
public abstract class JRebelClientAdapter {

  protected static JRebelClientAdapter instance;

  public static JRebelClientAdapter getInstance() {
    return instance;
  }

  public Log getLogger(Class<?> klass) {
    return Log.getInstance(klass);
  }

  public abstract void asyncSaveConfiguration(JRebelConfiguration configuration);

  public abstract JRebelClientSettings getClientSettings();

  public abstract boolean openUrlInExternalBrowser(String url);

  public abstract Calendar getTrialUntil();

  public abstract Boolean hasTrialFootstep();
}
