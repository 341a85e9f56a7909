package org.zeroturnaround.jrebel.ide.common.ui;

import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * A text field that shows a grey hint while it is empty and has no focus.
 */
public class WatermarkTextField extends JTextField {

  private static final long serialVersionUID = 1L;

  private String hint;

  public void setHint(String hint) {
    this.hint = hint;
    repaint();
  }

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    if (hint != null && getText().isEmpty() && !isFocusOwner()) {
      Insets insets = getInsets();
      g.setColor(UIManager.getColor("TextField.inactiveForeground"));
      g.drawString(hint, insets.left, insets.top + g.getFontMetrics().getAscent());
    }
  }
}
