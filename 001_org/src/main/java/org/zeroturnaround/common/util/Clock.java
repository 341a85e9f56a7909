package org.zeroturnaround.common.util;

public interface Clock {

  long currentTimeMillis();
}
