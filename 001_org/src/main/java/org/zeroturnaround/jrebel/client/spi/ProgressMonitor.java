package org.zeroturnaround.jrebel.client.spi;

public interface ProgressMonitor {

  void done();
}
