/*
 * STAND-IN (stubs/): JDeveloper's Swing helpers: the window the user works in.
 */
package oracle.javatools.util;

import java.awt.KeyboardFocusManager;
import java.awt.Window;

public class SwingUtils {

  public static Window getToplevelWindow() {
    return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
  }
}
