package com.talnolio.licensing;

/**
 * The kind of seat a licence server hands out; stored as its int value.
 */
public enum LicenseServerTokenType {
  FLOATING(0), LS_MANAGED(1);

  private final Integer value;

  LicenseServerTokenType(int value) {
    this.value = value;
  }

  public Integer getValue() {
    return value;
  }
}
