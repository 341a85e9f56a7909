package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

/**
 * This is an instance of {@link TokenProvider} that requests the subscription token from the server
 * and falls back to the locally stored token.
 *
 */
public final class ServerTokenProvider implements TokenProvider {

  private static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing-myJRebel");

  @Override
  public final boolean hasToken() {

    byte[] encryptedAuthenticationToken;
    if ( ( encryptedAuthenticationToken = LicenseStore.getAuthenticationToken() ) != null ) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public final SubscriptionToken getToken() {

    SubscriptionToken serverToken = ServerTokenProvider.fetchFromServer();
    SubscriptionToken localToken = SubscriptionToken.loadStoredToken();
    if ( serverToken == null ) {
      LOG.infoEcho("Failed to download subscription token from myJRebel server. Trying to use a locally stored token ..");
      return localToken;
    } else if ( serverToken.isInvalidAuthenticationToken() ||
                serverToken.isNoActiveProduct() ) {
      return serverToken;
    } else {
      return localToken;
    }
  }

  private static SubscriptionToken fetchFromServer() {

    try {
      byte[] encryptedAuthenticationToken;
      if ( ( encryptedAuthenticationToken = LicenseStore.getAuthenticationToken() ) != null ) {
        SubscriptionToken subscriptionData = TokenParser.parse(encryptedAuthenticationToken);
        if (subscriptionData != null) {
          if (subscriptionData.isSuccess()) {
            if (subscriptionData.verifySignature()) {
              LicenseStore.saveSubscriptionToken(subscriptionData);
              LOG.info("Valid subscription token received: " + subscriptionData);
              return subscriptionData;
            } else {
              LOG.warn("Subscription token received; SERVER SIGNATURE VERIFICATION NOT PASSED!");
              return null;
            }
          } else if (subscriptionData.isInvalidAuthenticationToken()) {
            LOG.warnEcho("myJRebel server responded, but it seems that your authentication token is not valid! Please try re-activating JRebel!");
            LicenseStore.clearSubscriptionToken();
            return subscriptionData;
          } else if (subscriptionData.isNoActiveProduct()) {
            LOG.warnEcho("myJRebel server responded, but it seems that you don't have an active product subscription!");
            LicenseStore.clearSubscriptionToken();
            return subscriptionData;
          } else if ( "responseStatusInstallationSignatureVerificationError".equals(subscriptionData.requestResult) ) {
            LOG.warnEcho("myJRebel server responded, but your installation information didn't pass signature verification!");
            LicenseStore.clearSubscriptionToken();
            return subscriptionData;
          } else {
            LOG.warnEcho("myJRebel server didn't respond or something else went very wrong!");
            return subscriptionData;
          }
        } else {
          LOG.info("Acquiring a response from myJRebel server failed!");
        }
      } else {
        LOG.warnEcho("Cannot retrieve subscription token - you have not set your authentication token! Are you a myJRebel user and have you activated your JRebel?");
      }
      return null;
    } catch (Exception e) {
      return null;
    }
  }

}
