/*
 * STAND-IN (stubs/): JDeveloper's action, here a checkable Swing action: a toggle button built on it flips its state
 * (SELECTED_KEY), then the controller handles it, else the command runs.
 */
package oracle.ide.controller;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import oracle.ide.Context;

public class IdeAction extends AbstractAction {

  private final Controller controller;
  private final Class<? extends Command> command;

  public IdeAction(String name, Controller controller, Class<? extends Command> command) {
    super(name);
    this.controller = controller;
    this.command = command;
    putValue(SELECTED_KEY, false);
  }

  public boolean getState() {
    return Boolean.TRUE.equals(getValue(SELECTED_KEY));
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    controller.update(this, new Context());
    if (!controller.handleEvent(this, new Context()) && command != null) {
      try {
        command.getConstructor().newInstance().doit();
      }
      catch (Exception ex) {
        throw new IllegalStateException(ex);
      }
    }
  }
}
