package org.zeroturnaround.jrebel.ide.common.utils;

import java.awt.Color;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class SwingUtils {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(SwingUtils.class);

  /** Runs the operation on the event dispatch thread: now if called there, else later. */
  public static void safeSwingOperation(Runnable operation) {
    if (SwingUtilities.isEventDispatchThread()) {
      operation.run();
    } else {
      SwingUtilities.invokeLater(operation);
    }
  }

  /** Runs the operation on the event dispatch thread and waits for it; false if it failed or was interrupted. */
  public static boolean silentSafeSwingOperationBlocking(Runnable operation) {
    try {
      if (SwingUtilities.isEventDispatchThread()) {
        operation.run();
      } else {
        SwingUtilities.invokeAndWait(operation);
      }
      return true;
    } catch (Exception e) {
      log.error(e);
      return false;
    }
  }

  public static Color getDefaultJLabelTextColor() {
    return UIManager.getColor("Label.foreground");
  }
}
