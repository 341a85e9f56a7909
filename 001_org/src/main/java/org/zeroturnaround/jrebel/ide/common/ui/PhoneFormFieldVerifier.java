package org.zeroturnaround.jrebel.ide.common.ui;

import java.util.regex.Pattern;

/**
 * Accepts a phone number: at least five digits, with an optional leading "+", blanks, dots, dashes and parentheses.
 */
public class PhoneFormFieldVerifier extends TextFormFieldVerifier {

  private static final Pattern PHONE = Pattern.compile("\\+?[\\s().-]*(\\d[\\s().-]*){5,}");

  @Override
  public boolean isValid(String text) {
    return PHONE.matcher(text.trim()).matches();
  }
}
