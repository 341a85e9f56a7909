/*
 * STAND-IN (stubs/) for the JRebel agent runtime: a listener the reloader tells about class events
 * (event type, class), in the order of priority.
 */
package org.zeroturnaround.javarebel;

public interface ClassEventListener {

  void onClassEvent(int eventType, Class<?> klass);

  int priority();
}
