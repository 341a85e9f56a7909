package org.zeroturnaround.javarebel.reporting.backend;

import java.io.IOException;

import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

/** Initialises the back-end it wraps only when the first message is sent. */
public class LazyInitMessageBackendDecorator implements MessageBackend {

  private final MessageBackend delegate;
  private boolean initialized;

  public LazyInitMessageBackendDecorator(MessageBackend delegate) {
    this.delegate = delegate;
  }

  @Override
  public synchronized void init() throws IOException {
    if (!initialized) {
      delegate.init();
      initialized = true;
    }
  }

  @Override
  public void sendMessage(ReportMessage message) throws IOException {
    init();
    delegate.sendMessage(message);
  }
}
