/*
 * STAND-IN (stubs/) for the JRebel agent runtime's reloader: here only its registry of class event
 * listeners, which keeps what is registered and hands it back. Nothing is reloaded.
 */
package org.zeroturnaround.javarebel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Reloader {

  private final List<ClassEventListener> listeners = new CopyOnWriteArrayList<ClassEventListener>();

  public void addClassReloadListener(ClassEventListener listener) {
    listeners.add(listener);
  }

  public void removeClassReloadListener(ClassEventListener listener) {
    listeners.remove(listener);
  }

  public List<ClassEventListener> getClassReloadListeners() {
    return listeners;
  }
}
