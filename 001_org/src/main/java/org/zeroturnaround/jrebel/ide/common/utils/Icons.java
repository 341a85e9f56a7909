package org.zeroturnaround.jrebel.ide.common.utils;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * The icons of the IDE-common panels, loaded by name from the <code>icons</code> folder beside this class.
 */
public class Icons {

  public static final Icon ACTIVATION_RESULT_ERROR = getIcon("activationError");
  public static final Icon ACTIVATION_IN_PROGRESS = getAnimatedIcon("progressicon.gif");
  public static final Icon FORM_FIELD_OK = getIcon("fieldOk");
  public static final Icon FORM_FIELD_INVALID = getIcon("fieldInvalid");

  /** @return the icon <code>icons/&lt;name&gt;.png</code> */
  public static Icon getIcon(String name) {
    return getAnimatedIcon(name + ".png");
  }

  /** @return the image <code>icons/&lt;fileName&gt;</code>, which may be animated */
  public static ImageIcon getAnimatedIcon(String fileName) {
    URL url = Icons.class.getResource("icons/" + fileName);
    if (url == null) {
      throw new IllegalArgumentException("No icon " + fileName);
    }
    return new ImageIcon(url);
  }
}
