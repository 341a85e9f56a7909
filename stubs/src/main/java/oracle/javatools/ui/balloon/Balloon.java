/*
 * STAND-IN (stubs/): JDeveloper's notification balloon: a header and a text; a click on it tells its action listeners.
 */
package oracle.javatools.ui.balloon;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class Balloon extends JPanel {

  public Balloon() {
    super(new BorderLayout(4, 4));
    setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
    addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        for (ActionListener listener : listenerList.getListeners(ActionListener.class)) {
          listener.actionPerformed(new ActionEvent(Balloon.this, ActionEvent.ACTION_PERFORMED, "clicked"));
        }
      }
    });
  }

  public void addActionListener(ActionListener listener) {
    listenerList.add(ActionListener.class, listener);
  }
}
