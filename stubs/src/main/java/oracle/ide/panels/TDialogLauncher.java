/*
 * STAND-IN (stubs/): JDeveloper's dialog around a settings page: a modal dialog with OK and Cancel; OK leaves the page
 * through onExit.
 */
package oracle.ide.panels;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

import oracle.javatools.data.PropertyStorage;

public class TDialogLauncher {

  private final JDialog dialog;
  private final DefaultTraversablePanel page;
  private final TraversableContext context;
  private boolean ok;

  public TDialogLauncher(Window owner, String title, DefaultTraversablePanel page, PropertyStorage data) {
    this.dialog = new JDialog(owner, title, JDialog.DEFAULT_MODALITY_TYPE);
    this.page = page;
    this.context = new TraversableContext(data);
    JButton okButton = new JButton("OK");
    okButton.addActionListener(e -> close(true));
    JButton cancelButton = new JButton("Cancel");
    cancelButton.addActionListener(e -> close(false));
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(okButton);
    buttons.add(cancelButton);
    dialog.add(page, BorderLayout.CENTER);
    dialog.add(buttons, BorderLayout.SOUTH);
  }

  /** @return true if closed with OK */
  public boolean showDialog() {
    page.onEntry(context);
    dialog.pack();
    dialog.setLocationRelativeTo(dialog.getOwner());
    dialog.setVisible(true);
    return ok;
  }

  private void close(boolean ok) {
    this.ok = ok;
    if (ok) {
      page.onExit(context);
    }
    dialog.dispose();
  }
}
