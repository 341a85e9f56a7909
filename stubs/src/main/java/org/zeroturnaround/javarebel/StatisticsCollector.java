/*
 * STAND-IN (stubs/) for the JRebel agent runtime's statistics collector: the agent reports
 * statistics items (type, key, value) and hands each one to the listeners registered for that type.
 * Here addItem does the same in-process; nothing of the real agent is reproduced.
 */
package org.zeroturnaround.javarebel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StatisticsCollector {

  public interface ItemAddedListener {
    void itemAdded(String key, String value);

    String getType();
  }

  private final List<ItemAddedListener> listeners = new CopyOnWriteArrayList<ItemAddedListener>();

  public void addItemAddedListener(ItemAddedListener listener) {
    listeners.add(listener);
  }

  public void removeItemAddedListener(ItemAddedListener listener) {
    listeners.remove(listener);
  }

  /** Reports an item: every listener of the given type hears it. */
  public void addItem(String type, String key, String value) {
    for (ItemAddedListener listener : listeners) {
      if (type.equals(listener.getType())) {
        listener.itemAdded(key, value);
      }
    }
  }
}
