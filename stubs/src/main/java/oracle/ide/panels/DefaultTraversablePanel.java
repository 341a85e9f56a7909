/*
 * STAND-IN (stubs/): JDeveloper's settings page: onEntry copies the settings to the page, onExit back.
 */
package oracle.ide.panels;

import javax.swing.JPanel;

public class DefaultTraversablePanel extends JPanel {

  public void onEntry(TraversableContext context) {
  }

  public void onExit(TraversableContext context) {
  }
}
