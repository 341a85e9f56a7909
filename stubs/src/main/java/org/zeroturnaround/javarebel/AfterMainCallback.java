/*
 * STAND-IN (stubs/) for the JRebel agent runtime: a callback run after the application's main starts.
 * Type only: the project passes it on and calls none of its members.
 */
package org.zeroturnaround.javarebel;

public interface AfterMainCallback {
}
