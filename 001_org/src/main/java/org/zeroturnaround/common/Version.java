package org.zeroturnaround.common;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A version of the form <code>major.minor.patch</code> with an optional qualifier, e.g. <code>5.1.4</code>
 * or <code>6.0.0-SNAPSHOT</code>. Versions compare by their numbers; one with a qualifier comes before the
 * same numbers without one.
 */
public class Version implements Comparable<Version> {

  private static final Pattern FORMAT = Pattern.compile("(\\d+)\\.(\\d+)(?:\\.(\\d+))?(?:[-.](\\w[\\w.-]*))?");

  private final int major;
  private final int minor;
  private final int patch;
  private final String qualifier;

  public Version(int major, int minor, int patch, String qualifier) {
    this.major = major;
    this.minor = minor;
    this.patch = patch;
    this.qualifier = qualifier;
  }

  /** @throws IllegalArgumentException if the text is not a version */
  public Version(String version) {
    Matcher m = FORMAT.matcher(version == null ? "" : version.trim());
    if (!m.matches()) {
      throw new IllegalArgumentException("Invalid version: " + version);
    }
    this.major = Integer.parseInt(m.group(1));
    this.minor = Integer.parseInt(m.group(2));
    this.patch = m.group(3) == null ? 0 : Integer.parseInt(m.group(3));
    this.qualifier = m.group(4);
  }

  public static boolean isValidVersionFormat(String version) {
    return isValidVersionFormat(version, false);
  }

  /** @param allowQualifier whether a qualifier such as <code>-SNAPSHOT</code> may follow the numbers */
  public static boolean isValidVersionFormat(String version, boolean allowQualifier) {
    if (version == null) {
      return false;
    }
    Matcher m = FORMAT.matcher(version.trim());
    return m.matches() && (allowQualifier || m.group(4) == null);
  }

  public int getMajor() {
    return major;
  }

  public boolean isSnapshot() {
    return qualifier != null && qualifier.toUpperCase().endsWith("SNAPSHOT");
  }

  public boolean isBefore(Version other) {
    return compareTo(other) < 0;
  }

  public int compareTo(Version o) {
    int c = Integer.compare(major, o.major);
    if (c == 0) c = Integer.compare(minor, o.minor);
    if (c == 0) c = Integer.compare(patch, o.patch);
    if (c == 0 && (qualifier == null) != (o.qualifier == null)) c = qualifier == null ? 1 : -1;
    if (c == 0 && qualifier != null) c = qualifier.compareTo(o.qualifier);
    return c;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Version && compareTo((Version) o) == 0;
  }

  @Override
  public int hashCode() {
    return (major * 31 + minor) * 31 + patch;
  }

  @Override
  public String toString() {
    return major + "." + minor + "." + patch + (qualifier == null ? "" : "-" + qualifier);
  }
}
