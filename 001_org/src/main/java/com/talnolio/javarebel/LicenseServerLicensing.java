/*
 * Obtains a license from a configured license server by requesting a lease through
 * LicenseServerClient. The constructor fixes one of three modes. Greedy mode asks only for a
 * greedy lease and yields null if none is granted. The normal and status-check modes ask for an
 * ordinary lease and, when none is available, build a license from remote license data or from
 * status-check data respectively. Any exception is logged, its message is kept for
 * getErrorMessage, and it is rethrown as LicensingException.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

/**
 * Licensor for License Server licensing
 *
 */
public final class LicenseServerLicensing implements LicenseSource {
  private static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing");

  private final boolean greedy;
  private final boolean forStatusCheck;

  /**
   * Null until getLicense fails; after that it holds the message of the latest failure.
   */
  private String errorMessage;

  /**
   * @param greedy
   *          - should be acquired with getGreedyLease or not
   * @param forStatusCheck
   *          - whether status check data is fetched when no lease is available
   */
  public LicenseServerLicensing(final boolean greedy, final boolean forStatusCheck) {
    // The two flags are exclusive; getLicense checks greedy first and would ignore forStatusCheck,
    // so the pair is rejected here.
    if (greedy && forStatusCheck) {
      throw new IllegalArgumentException("Invalid combination of parameters");
    }
    this.greedy = greedy;
    this.forStatusCheck = forStatusCheck;
  }

  /**
   * Try to get license information from the license server by fetching a lease
   *
   * @return license information, or null if no license server is configured
   */
  @Override
  public final License getLicense() throws LicensingException {
    LOG.info("Trying licenseServer licensing ..");
    LOG.debug("greedy: {}, forStatusCheck: {}", greedy, forStatusCheck);

    // Without a server URL this source yields null instead of throwing, so callers can move on to
    // other sources.
    if (!isConfigured()) {
      return null;
    }

    try {
      LicenseServerClient service = LicenseServerClient.getInstance();
      if (greedy) {
        return greedyStart(service);
      } else if (forStatusCheck) {
        return statusCheckStart(service);
      } else {
        return nonGreedyStart(service);
      }
    } catch (Exception e) {
      LOG.error("Exception occurred while initializing license server licensing", e);
      // The message is stored before throwing so getErrorMessage can still report it once the
      // exception has been handled.
      errorMessage = e.getMessage();
      throw new LicensingException(errorMessage, e);
    }
  }

  public static boolean isConfigured() {
    if (LicenseServerSettings.getServerUrl() != null) {
      return true;
    }
    return false;
  }

  private static License greedyStart(final LicenseServerClient service) {
    Lease lease = service.getGreedyLease();
    if (lease != null) {
      License info = LicenseInfoFactory.createLicenseServerInfo(lease);
      LOG.info("Successfully started with licenseServer licensing.");
      return info;
    }
    // In greedy mode no lease means no license; there is no fallback to remote data.
    return null;
  }

  private static License nonGreedyStart(LicenseServerClient service) throws LicensingException {
    Lease lease = service.getLease();
    if (lease != null) {
      License info = LicenseInfoFactory.createLicenseServerInfo(lease);
      LOG.info("Successfully started with licenseServer licensing.");
      return info;
    }

    // With no lease, a license is built from the server's remote license data instead.
    LicenseServerApi.RemoteLicenseData data = service.getRemoteData();
    LOG.info("Successfully started with licenseServer licensing.");
    return LicenseInfoFactory.createRemoteLicenseInfo(data);
  }

  private static License statusCheckStart(LicenseServerClient service) throws LicensingException {
    Lease lease = service.getLease();
    if (lease != null) {
      License info = LicenseInfoFactory.createLicenseServerInfo(lease);
      LOG.info("Successfully started with licenseServer licensing.");
      return info;
    }

    // Same as nonGreedyStart except that the fallback data comes from getStatusCheckData.
    LicenseServerApi.RemoteLicenseData data = service.getStatusCheckData();
    LOG.info("Successfully started with licenseServer licensing.");
    return LicenseInfoFactory.createRemoteLicenseInfo(data);
  }

  public final String getErrorMessage() {
    return errorMessage;
  }
}
