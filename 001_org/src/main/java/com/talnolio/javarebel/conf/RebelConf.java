package com.talnolio.javarebel.conf;

/**
 * JRebel settings read by the usage reports: system properties first, then <code>jrebel.properties</code>.
 */
public class RebelConf {

  /** keep usage statistics in a test storage instead of the real one */
  public static final String TEST_STORAGE_PROPERTY = "rebel.test_storage";

  /** the turnaround (build and redeploy) time in seconds the user reported */
  public static final String TURNAROUND_TIME_PROPERTY = "rebel.turnaround_time";

  public static boolean useTestStorage() {
    return Boolean.parseBoolean(new PropertyResolver().getProperty(TEST_STORAGE_PROPERTY));
  }

  public static int turnaroundTime() {
    try {
      return Integer.parseInt(new PropertyResolver().getProperty(TURNAROUND_TIME_PROPERTY).trim());
    }
    catch (Exception e) {
      return 0;
    }
  }
}
