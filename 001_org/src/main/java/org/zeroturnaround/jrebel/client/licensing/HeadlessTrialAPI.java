package org.zeroturnaround.jrebel.client.licensing;

/**
 * Addresses of the trial registration service. Each one is a system property whose default is the product's address.
 */
public class HeadlessTrialAPI {

  /** Registration service answering JSON <code>{"status": 0, "content": trial key}</code>; also answers <code>?ping</code>. */
  public static final String JREBEL_ONLINE_REGISTRATION =
      System.getProperty("rebel.trial.online_registration_url", "https://vendor.example/software/jrebel/trial/api/register");

  /** Web page where a trial is registered in the browser. */
  public static final String JREBEL_OFFLINE_REGISTRATION =
      System.getProperty("rebel.trial.offline_registration_url", "https://vendor.example/software/jrebel/trial/");
}
