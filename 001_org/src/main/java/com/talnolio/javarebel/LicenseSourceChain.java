package com.talnolio.javarebel;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

public final class LicenseSourceChain implements LicenseSource {

  private static int INDEX_FILE = 0;
  private static int INDEX_ENVIRONMENT = 1;
  private static int INDEX_NETWORK = 2;
  
  private static final LicensingLogger log =
    LicensingLoggerFactory.getInstance("Licensing");
  
  private LinkedHashSet<LicenseSource> sources = new LinkedHashSet<LicenseSource>();
  private LicenseServerLicensing licenseServerSource;
  private MyJRebelLicensing networkSource;


  public LicenseSourceChain(final boolean isRebel, final LicenseSource fileSourceFallback) {
    Map<Integer, LicenseSource> map = new HashMap<Integer, LicenseSource>();
    LicenseFileLicensing licenseFile = new LicenseFileLicensing();
    this.licenseServerSource = new LicenseServerLicensing(true, false);
    this.networkSource = new MyJRebelLicensing();
    map.put(INDEX_FILE, licenseFile);
    map.put(INDEX_ENVIRONMENT, this.licenseServerSource);
    map.put(INDEX_NETWORK, this.networkSource);
    // the configured source is tried first
    this.sources.add(map.get(LicenseServerSettings.getIndex()));
    this.sources.add(this.licenseServerSource);
    this.sources.add(licenseFile);
    this.sources.add(this.networkSource);
  }

  @Override
  public final License getLicense() throws LicensingException {
    for (LicenseSource licensingSource : this.sources) {
      License license;
      if ((license = licensingSource.getLicense()) != null) {
        return license;
      }
      log.info(" --> This licensing source didn't find valid licensing");
    }
    log.warn("All licenses sources have failed!");
    throw new LicensingException("UNABLE TO INITIALIZE LICENSING - NO LICENSE FOUND");
  }
 
  private boolean isLicensedByFallback() {
    if (this.networkSource.isEnabled()) {
      return true;
    }
    if (LicenseServerLicensing.isConfigured()) {
      return true;
    }
    return false;
  }
  
}
