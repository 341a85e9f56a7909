package com.talnolio.jrebel.ide.common;

/**
 * The JRebel agent core: the legacy core or the JRebel 6 ("Griffin") core.
 */
public enum CoreType {
  LEGACY, JREBEL6
}
