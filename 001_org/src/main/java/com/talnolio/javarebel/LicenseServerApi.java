package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Licensing.ActivationException;

/**
 * The operations of the licence server that the licensing calls.
 */
public interface LicenseServerApi extends RemoteLicensing {

  void pingServer() throws LicensingException;

  void goOnline() throws ActivationException;

  void goOffline(int minutes) throws ActivationException;

  License reserveSeat() throws ActivationException;

  void getPendingStatus() throws ActivationException;
}
