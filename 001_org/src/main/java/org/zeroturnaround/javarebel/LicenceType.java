package org.zeroturnaround.javarebel;

/**
 * Licence types; their codes are 128 (UNLICENSED) to 136 (MANAGED) in this order.
 */
public enum LicenceType {
  UNLICENSED, EVALUATION, PERSONAL, BASE, ENTERPRISE, FLOATING, DEDICATED, FULL, MANAGED
}
