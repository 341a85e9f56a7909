package org.zeroturnaround.jrebel.ide.common.ui;

import java.awt.Color;

/**
 * Colours of the messages the activation panels show.
 */
public class UiColor {

  public static final Color MESSAGE_COLOR_ERROR = new Color(204, 0, 0);
  public static final Color MESSAGE_COLOR_IN_PROGRESS = new Color(102, 102, 102);
  public static final Color MESSAGE_COLOR_OK = new Color(0, 128, 0);
}
