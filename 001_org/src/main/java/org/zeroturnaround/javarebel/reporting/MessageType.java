package org.zeroturnaround.javarebel.reporting;

public enum MessageType {
  Register, Activate, Startup, Configured, Reload, Stats, Multicast, Connectivity
}
