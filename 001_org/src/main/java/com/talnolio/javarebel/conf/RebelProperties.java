package com.talnolio.javarebel.conf;

/**
 * Marks the interfaces that name JRebel settings (keys of <code>jrebel.properties</code> or system properties).
 */
public interface RebelProperties {
}
