package com.talnolio.javarebel;

/**
 * This is an interface for something that provides subscription tokens.
 *
 */
public interface TokenProvider {

  boolean hasToken();

  SubscriptionToken getToken();

}
