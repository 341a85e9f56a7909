package org.zeroturnaround.jrebel.ide.common.ui;

import java.util.regex.Pattern;

/**
 * Accepts an e-mail address: a name, "@" and a domain with a dot, without blanks.
 */
public class EmailFormFieldVerifier extends TextFormFieldVerifier {

  private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s.]+");

  @Override
  public boolean isValid(String text) {
    return EMAIL.matcher(text.trim()).matches();
  }
}
