/*
 * STAND-IN (stubs/): JDeveloper's project settings page: entering it calls onProjectPanelEntry.
 */
package oracle.ide.model.panels;

import oracle.ide.panels.DefaultTraversablePanel;
import oracle.ide.panels.TraversableContext;

public abstract class ProjectSettingsTraversablePanel extends DefaultTraversablePanel {

  @Override
  public void onEntry(TraversableContext context) {
    onProjectPanelEntry(context);
  }

  protected abstract void onProjectPanelEntry(TraversableContext context);
}
