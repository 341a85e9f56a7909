/*
 * Base model for a reporting event: a name, a MessageType, license, user and JRebel metadata, plus
 * a property set that subclasses build in loadValues. The properties are built on first access and
 * cached, and both getProperties and getIdentifyProperties read that same cached ValueCollection.
 * ValueCollection keeps properties in insertion order and records which keys are track-only, so
 * the identify properties are the full set minus those keys. Static helpers format UTC timestamps
 * and supply JVM and OS properties shared by several message types.
 */
package org.zeroturnaround.javarebel.reporting.model;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.StatisticsNormalizationUtil;

public abstract class ReportMessage {
  private final String name;
  private final MessageType type;
  /**
   * Cache for loadValues; it stays null until the first property access and is volatile so a
   * collection built on one thread is seen by others.
   */
  private volatile ValueCollection valueCollection;
  protected final Licensing.SDKLicenseInfo info;
  protected final UserMetadata userMetadata;
  protected final JRebelMetadata jRebelMetadata;

  protected ReportMessage(String name, MessageType type, Licensing.SDKLicenseInfo info,
                            UserMetadata userMetadata, JRebelMetadata jRebelMetadata) {
    this.info = info;
    this.name = name;
    this.type = type;
    this.userMetadata = userMetadata;
    this.jRebelMetadata = jRebelMetadata;
  }

  public UserMetadata getUserMetadata() {
    return userMetadata;
  }

  public JRebelMetadata getjRebelMetadata() {
    return jRebelMetadata;
  }

  public final String getName() {
    return name;
  }

  public final MessageType getType() {
    return type;
  }

  /**
   * Uses the license GUID as the id; subclasses that pass no license info or need another key
   * override this.
   */
  public String getId() {
    return info.getGuid();
  }

  /** @return The properties of the event that need to be sent
   */
  protected abstract ValueCollection loadValues();

  public Licensing.SDKLicenseInfo getLicenseInfo() {
    return info;
  }

  /**
   * Calls loadValues only while nothing is cached, so side effects in a subclass's loadValues
   * normally happen once per message.
   */
  private ValueCollection getLoadedValues() {
    if (valueCollection == null) {
      valueCollection = loadValues();
    }
    return valueCollection;
  }

  public final Map<String, Object> getProperties() {
    return Collections.unmodifiableMap(getLoadedValues().values);
  }

  /**
   * Returns those properties that define the identity of the user. Properties filtered
   * away using {@link ReportMessage.ValueCollection#addTrackOnly} won't be returned.
   */
  public final Map<String, Object> getIdentifyProperties() {
    // Copies into a fresh map so removing keys leaves the cache untouched; e.g. add("a",1) then
    // addTrackOnly("b",2) yields {a=1} here, while getProperties still has both.
    final ValueCollection values = getLoadedValues();
    final Map<String, Object> properties = new LinkedHashMap<String, Object>();
    properties.putAll(values.values);
    properties.keySet().removeAll(values.trackOnlyProps);
    return Collections.unmodifiableMap(properties);
  }

  public String getTimestamp() {
    return getTimestampFor(new Date());
  }

  /**
   * Parses s with the caller's pattern, reading it as UTC, then reformats it through
   * getTimestampFor into the millisecond form ending in Z; a parse failure becomes an unchecked
   * exception naming the input and the pattern.
   */
  public String getUTCTimestampFor(String s, String dateFormat) {
    try {
      SimpleDateFormat df = new SimpleDateFormat(dateFormat, Locale.US);
      df.setTimeZone(TimeZone.getTimeZone("UTC"));
      return getTimestampFor(df.parse(s));
    } catch (ParseException e) {
      throw new RuntimeException(s + " does not conform to the given date format '" + dateFormat + "'", e);
    }
  }

  @Override
  public String toString() {
    // Name and type go on the first line, then one space-indented key=value line per property in
    // insertion order; building the string loads the values if they are not cached yet.
    StringBuilder sb = new StringBuilder(getName());
    sb.append(" ").append(getType()).append("\n");

    Map<String, Object> properties = getProperties();

    for (Map.Entry<String, Object> pair : properties.entrySet()) {
      sb.append(" ").append(pair.getKey()).append("=").append(pair.getValue())
              .append("\n");
    }

    return sb.toString();
  }

  public boolean isEval() {
    return info.getLicenseType() == 129;
  }

  /**
   * Whitespace-only text counts as blank, as do null and empty strings.
   */
  public static boolean isBlank(String text) {
    return text == null || text.trim().length() == 0;
  }

  public static boolean isBlank(List<?> list) {
    return list == null || list.isEmpty();
  }

  /**
   * A new formatter is made on each call because SimpleDateFormat instances are not thread-safe.
   */
  private static String getTimestampFor(Date d) {
    TimeZone tz = TimeZone.getTimeZone("UTC");
    DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US); // Quoted "Z" to indicate UTC, no timezone offset
    df.setTimeZone(tz);
    return df.format(d);
  }

  public static class ValueCollection {
    /**
     * Insertion-ordered, so properties come out in the order added; adding an existing key
     * replaces the value but keeps its position.
     */
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();
    /**
     * Keys to drop from getIdentifyProperties.
     */
    private final Set<String> trackOnlyProps = new HashSet<String>();

    public ValueCollection add(String name, Object value) {
      values.put(name, value);
      return this;
    }

    /**
     * Adds a property that's not identifying the user.
     */
    public ValueCollection addTrackOnly(String name, Object value) {
      add(name, value);
      trackOnlyProps.add(name);
      return this;
    }

    public static ValueCollection merge(ValueCollection... collections) {
      ValueCollection result = new ValueCollection();
      // Later collections overwrite earlier values for the same key, but track-only marks are
      // unioned, so a key marked track-only in any input stays out of the identify properties.
      for (final ValueCollection col : collections) {
        result.values.putAll(col.values);
        result.trackOnlyProps.addAll(col.trackOnlyProps);
      }

      return result;
    }
  }

  /**
   * jvm-version is the raw property and jvm-generation its normalized form; native-agent is true
   * whenever rebel.native.image is set, whatever its value.
   */
  public static ValueCollection systemPropertyValues() {
    return new ValueCollection()
        .add("jvm-version", System.getProperty("java.version"))
        .add("jvm-generation", StatisticsNormalizationUtil.normalizeJavaMajor(System.getProperty("java.version")))
        .add("jvm-vendor", System.getProperty("java.vendor"))
        .add("os-name", System.getProperty("os.name"))
        .add("os.arch", System.getProperty("os.arch"))
        .add("native-agent", System.getProperty("rebel.native.image") != null);
  }
}
