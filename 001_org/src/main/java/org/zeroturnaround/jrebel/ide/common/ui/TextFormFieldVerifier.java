package org.zeroturnaround.jrebel.ide.common.ui;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

/**
 * Accepts a text field that holds more than blanks.
 */
public class TextFormFieldVerifier extends InputVerifier {

  @Override
  public boolean verify(JComponent input) {
    return isValid(((JTextComponent) input).getText().trim());
  }

  public boolean isValid(String text) {
    return !text.isEmpty();
  }
}
