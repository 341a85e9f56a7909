package org.zeroturnaround.jrebel.ide.common.ui.licenseinfo;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.javarebel.LicenceType;
import org.zeroturnaround.javarebel.Licensing;

/**
 * Names of licence types (codes 128 to 136, in the order of {@link LicenceType}) and sources.
 */
public class LicenseInfoFormatter {

  public static String translateLicenseType(int type) {
    int index = type - 128;
    if (index < 0 || index >= LicenceType.values().length) {
      return "Unknown (" + type + ")";
    }
    return StringUtils.capitalize(LicenceType.values()[index].name().toLowerCase(Locale.ENGLISH));
  }

  public static String translateLicenseSource(int source) {
    String name = Licensing.SDKLicenseInfo.LICENSES.get(source);
    return name != null ? name : "Unknown (" + source + ")";
  }
}
