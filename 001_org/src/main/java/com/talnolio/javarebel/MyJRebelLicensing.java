/*
 * Builds a license from a myJRebel subscription token supplied by a TokenProvider, which is a
 * ServerTokenProvider by default. When the provider has no token, getLicense yields null so that
 * other sources can be tried. Otherwise the token must be present and currently valid, or a
 * LicensingException states which of the two checks failed.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

public final class MyJRebelLicensing implements LicenseSource {
  private static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing");

  private final TokenProvider subscriptionProvider;

  public MyJRebelLicensing() {
    this(new ServerTokenProvider());
  }

  private MyJRebelLicensing(TokenProvider subscriptionProvider) {
    this.subscriptionProvider = subscriptionProvider;
  }

  /**
   * Fetch subscription info from server
   *
   * @return License object which contains information about myJRebel subscription
   * @throws LicensingException
   */
  @Override
  public final License getLicense() throws LicensingException {
    LOG.info("Trying myJRebel licensing ..");

    try {
      if (isEnabled()) {
        return activateSubscription();
      } else {
        return null;
      }
    } catch (LicensingException e) {
      // A LicensingException is rethrown as is so its specific message survives; any other
      // exception is logged and replaced with a generic one.
      throw e;
    } catch (Exception e) {
      LOG.error(e);
      throw new LicensingException("UNEXPECTED ERROR INITIALIZING MYJREBEL LICENSING!");
    }
  }

  public final boolean isEnabled() {
    return subscriptionProvider.hasToken();
  }

  private License activateSubscription() throws LicensingException {
    SubscriptionToken subscription = subscriptionProvider.getToken();
    // A null token means fetching the subscription failed, while a non-null token that fails
    // isCurrentlyValid means the subscription is not valid now; each case gets its own message.
    if (subscription != null && subscription.isCurrentlyValid()) {
      return createLicense(subscription);
    } else {
      if (subscription == null) {
        throw new LicensingException("FAILED TO GET INFO ABOUT YOUR MYJREBEL SUBSCRIPTIONS FROM my.jrebel.com!");
      } else {
        throw new LicensingException("FAILED TO INITIALIZE MYJREBEL LICENSING!");
      }
    }
  }

  private static License createLicense(SubscriptionToken subscription) {
    return LicenseInfoFactory.createMyJRebelLicenseInfo(subscription);
  }

}
