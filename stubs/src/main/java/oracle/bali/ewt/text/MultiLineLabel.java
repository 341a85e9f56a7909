/*
 * STAND-IN (stubs/): JDeveloper's label of several lines: a read-only text area that wraps with its WordWrapper.
 */
package oracle.bali.ewt.text;

import javax.swing.JTextArea;

public class MultiLineLabel extends JTextArea {

  public MultiLineLabel() {
    setEditable(false);
    setOpaque(false);
  }

  public void setTextWrapper(WordWrapper wrapper) {
    setLineWrap(true);
    setWrapStyleWord(true);
  }

  public void setPreferredColumns(int columns) {
    setColumns(columns);
  }
}
