/*
 * STAND-IN (stubs/): JDeveloper's controller of actions.
 */
package oracle.ide.controller;

import oracle.ide.Context;

public interface Controller {

  boolean update(IdeAction action, Context context);

  /** @return true if the action was handled, false to let its command run */
  boolean handleEvent(IdeAction action, Context context);
}
