package com.talnolio.jrebel.ide.common;

/**
 * The IDE a plugin runs in.
 */
public enum IDEType {
  ECLIPSE, INTELLIJ, NETBEANS
}
