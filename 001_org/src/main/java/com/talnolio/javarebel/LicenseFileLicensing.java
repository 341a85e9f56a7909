/*
 * Looks for a license in an ordered list of file-based providers, checks its RSA/SHA-1 signature,
 * and turns its properties into a License. The constructors fix the search order, and getLicense
 * takes the first license any provider returns, logs its data, verifies it, then builds the
 * details through buildLicenseInfo. Finding no license gives null, and so does any failure after
 * loading, which is logged instead of thrown.
 */
package com.talnolio.javarebel;

import com.talnolio.licensing.LicenseKeyRsa;
import com.talnolio.licensing.UserLicense;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.DateUtils;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.signers.RSADigestSigner;
import org.zeroturnaround.javarebel.LicenceType;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

/**
 * Licensor for standard "license file" licensing
 *
 */
public final class LicenseFileLicensing implements LicenseSource {

  private static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing");

  /**
   * Searched in insertion order, so an earlier provider that finds a license hides the later ones.
   */
  private List<LicenseProvider> licenseSources = new ArrayList<LicenseProvider>();

  /**
   * Default constructor, tries to locate license file from known locations
   */
  public LicenseFileLicensing() {
    // The default search order is the configured license file path, then jrebel.lic in the install
    // directory, then jrebel.lic in the current directory.
    licenseSources.add(new LicenseProvider.FileLicenseProvider(LicenseServerSettings.getLicenseFilePath()));
    licenseSources.add(new LicenseProvider.FileLicenseProvider(LicenseServerSettings.getInstallDirectory(), "jrebel.lic"));
    licenseSources.add(new LicenseProvider.FileLicenseProvider(LicenseServerSettings.getCurrentDirectory(), "jrebel.lic"));
  }

  public LicenseFileLicensing(String location) {
    licenseSources.add(new LicenseProvider.FileLicenseProvider(location));
  }

  private UserLicense findUserLicense() {
    for (LicenseProvider s : licenseSources) {
      UserLicense result = s.loadLicense();
      // A null result means that provider found nothing, so the next one is tried.
      if (result != null) {
        return result;
      }
    }
    return null;
  }

  @Override
  public final License getLicense() throws LicensingException {
    LOG.info("Trying license file licensing ..");

    UserLicense license = findUserLicense();
    if (license == null) {
      return null;
    }

    try {
      LicenseInfoFactory licenseFactory = new LicenseInfoFactory(license);
      Map licenseData = licenseFactory.getLicenseData();

      LOG.info("License information: " + licenseData);

      // The signature is checked after the data is logged but before any property is used; a bad
      // signature throws LicensingException, which the catch below turns into null.
      verifySignature(license);

      LicenseProperties info = LicenseProperties.fromMap(licenseData);
      File expectedLicenseFile = license.getLoadedFromFile();
      return buildLicenseInfo(info, expectedLicenseFile);
    } catch (Exception e) {
      LOG.error("Exception when checking the license file", e);
      return null;
    }
  }

  private static void verifySignature(UserLicense license) throws Exception {
    RSADigestSigner signer = new RSADigestSigner(new SHA1Digest());
    // Passing false puts the signer in verify mode, using the key from LicenseKeyRsa.
    signer.init(false, LicenseKeyRsa.getKey());
    signer.update(license.getLicense(), 0, license.getLicense().length);
    if (!signer.verifySignature(license.getSignature())) {
      throw new LicensingException("Invalid signature!");
    }
  }

  private static License buildLicenseInfo(LicenseProperties info, File expectedLicenseFile) {
    LicenseFileInfo details = new LicenseFileInfo(info.getLicenseId());
    details.setName(info.getName());
    details.setLicensee(info.getLicensee());
    details.setProduct(info.getProduct());
    details.setOrganization(info.getOrganization());
    details.setComment(info.getComment());
    details.setEmail(info.getEmail());
    details.setUid(info.getUid());
    details.setLicenceType(info.getLicenceType());
    details.setLicenceFeatures(info.getLicenceFeatures());

    // A missing format version defaults to "1.x".
    String formatVersion = info.getFormatVersion() == null ? "1.x" : info.getFormatVersion();
    details.setFormatVersion(formatVersion);
    details.setOrderId(info.getOrderId());
    details.setZeroId(info.getZeroId());
    // Replaces the uid set above, falling back to the organization when the uid is null.
    details.setUid(info.getUid() != null ? info.getUid() : info.getOrganization());
    details.setParentLicense(info);

    // FULL licenses get no validity dates set here.
    if (LicenceType.FULL != info.getLicenceType()) {
      if (info.getSeats() == -1) {
        // With seats at -1, a DEDICATED license has its range widened by one day on each side (val
        // 1), while other types keep their dates (val 0); for example, a DEDICATED license valid
        // from day 10 to day 20 becomes valid from day 9 to day 21.
        int val = LicenceType.DEDICATED.equals(info.getLicenceType()) ? 1 : 0;
        Date validFrom = DateUtils.addDays(info.getValidFrom(), -val);
        details.setValidFrom(validFrom != null ? DateUtils.toCalendar(validFrom) : null);
        Date validUntil = DateUtils.addDays(info.getValidUntil(), val);
        details.setValidUntil(validUntil != null ? DateUtils.toCalendar(validUntil) : null);
      } else {
        // Any other seat count takes its dates from the evaluation period.
        details.setValidFrom(EvaluationPeriod.getStartDate());
        details.setValidUntil(EvaluationPeriod.getEndDate());
      }
    }

    details.setLicenseFile(expectedLicenseFile);
    return details;
  }

}
