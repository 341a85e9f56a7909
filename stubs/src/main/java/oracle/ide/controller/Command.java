/*
 * STAND-IN (stubs/): JDeveloper's command of an action: the stand-in's IdeAction runs doit() when no controller handled the action.
 */
package oracle.ide.controller;

public abstract class Command {

  private final int id;

  protected Command(int id) {
    this.id = id;
  }

  public abstract int doit() throws Exception;
}
