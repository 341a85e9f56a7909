package org.zeroturnaround.javarebel.reporting.backend;

import java.io.IOException;

import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

/** Delivers report messages to the usage-analytics service. */
public interface MessageBackend {

  /** Prepares the back-end; called once, before the first message. */
  void init() throws IOException;

  /** @throws IOException when the message did not get through (it is retried) */
  void sendMessage(ReportMessage message) throws IOException;
}
