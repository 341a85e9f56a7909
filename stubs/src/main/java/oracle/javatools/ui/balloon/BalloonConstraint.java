/*
 * STAND-IN (stubs/): JDeveloper's places in a balloon.
 */
package oracle.javatools.ui.balloon;

import java.awt.BorderLayout;

public class BalloonConstraint {

  public static final Object HEADER = BorderLayout.NORTH;
  public static final Object TEXT = BorderLayout.CENTER;
}
