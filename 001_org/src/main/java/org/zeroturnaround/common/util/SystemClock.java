package org.zeroturnaround.common.util;

public class SystemClock implements Clock {

  public long currentTimeMillis() {
    return System.currentTimeMillis();
  }
}
