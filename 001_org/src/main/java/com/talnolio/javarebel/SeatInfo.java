package com.talnolio.javarebel;

/**
 * The seats of a licence file: a count, or unlimited.
 */
public final class SeatInfo {

  private final Integer count;

  public SeatInfo(int seats) {
    this.count = seats > 0 ? Integer.valueOf(seats) : null;
  }

  public boolean isUnlimited() {
    return count == null;
  }

  public Integer getCount() {
    return count;
  }

  @Override
  public String toString() {
    return isUnlimited() ? "unlimited" : count.toString();
  }
}
