/*
 * STAND-IN (stubs/): JDeveloper's balloon display: prints the balloon's texts on stdout and, where there is a screen,
 * shows it as a small window by its target for the given time (a click closes it).
 */
package oracle.javatools.ui.balloon;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.JTextComponent;

public class BalloonManager {

  private final JComponent target;

  private BalloonManager(JComponent target) {
    this.target = target;
  }

  public static BalloonManager forTarget(JComponent target) {
    return new BalloonManager(target);
  }

  public void show(final Balloon balloon, final int millis) {
    StringBuilder text = new StringBuilder("Balloon:");
    for (Component c : balloon.getComponents()) {
      text.append(' ').append(c instanceof JLabel ? ((JLabel) c).getText() : ((JTextComponent) c).getText());
    }
    System.out.println(text);
    if (GraphicsEnvironment.isHeadless()) {
      return;
    }
    SwingUtilities.invokeLater(() -> {
      JWindow window = new JWindow(SwingUtilities.getWindowAncestor(target));
      window.add(balloon);
      window.pack();
      window.pack(); // wrapped text knows its height once its width is set
      Point p = target.isShowing() ? target.getLocationOnScreen() : new Point(0, 0);
      window.setLocation(p.x, Math.max(0, p.y - window.getHeight() - 4));
      window.setAlwaysOnTop(true);
      window.setVisible(true);
      ActionListener close = e -> window.dispose();
      balloon.addActionListener(close);
      Timer timer = new Timer(millis, close);
      timer.setRepeats(false);
      timer.start();
    });
  }
}
