package com.talnolio.javarebel;

import java.util.Calendar;

/**
 * Holds available licence details for a MyJRebel licence.
 * 
 */
public final class MyJRebelLicenseInfo extends License {

  private String productDescription;

  private SubscriptionToken account;

  /**
   * Kept here because getValidUntil is overridden and does not read the inherited value.
   */
  private Calendar validUntil;

  public MyJRebelLicenseInfo() {
    super(LicenseSource.MYJREBEL);
  }

  public String getProductDescription() {
    return productDescription;
  }

  public void setProductDescription(String productDescription) {
    this.productDescription = productDescription;
  }

  public SubscriptionToken getAccount() {
    return account;
  }

  public void setAccount(SubscriptionToken account) {
    this.account = account;
  }

  /*
   * (non-Javadoc)
   * @see com.talnolio.javarebel.License#getOrderId()
   */
  @Override
  public String getOrderId() {
    // A licence of this kind never reports an order id.
    return null;
  }

  /*
   * (non-Javadoc)
   * @see com.talnolio.javarebel.License#getValidUntil()
   */
  @Override
  public Calendar getValidUntil() {
    return validUntil;
  }

  public void setValidUntil(Calendar validUntil) {
    this.validUntil = validUntil;
  }

  /*
   * (non-Javadoc)
   * @see com.talnolio.javarebel.License#getValidFrom()
   */
  @Override
  public Calendar getValidFrom() {
    // A licence of this kind has no start date, so callers must handle null.
    return null;
  }

  private static boolean isTrial() {
    return false;
  }

}
