/*
 * Wraps an already-built JSON metrics object as a stats report message, passing every JSON entry
 * through unchanged as a property and using the JSON guid as the message id.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import java.util.Map;
import java.util.Set;

import org.json.simple.JSONObject;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;

public class CloudRemoteStatsMessage extends ReportMessage {
  private final JSONObject jsonMetrics;
  private final boolean isIdentifyOnly;
  private final String guid;

  public CloudRemoteStatsMessage(JSONObject jsonMetrics, boolean isIdentifyOnly, UserMetadata userMetadata, JRebelMetadata jRebelMetadata) {
    // No license info is passed, so info stays null here and the guid taken from the JSON stands
    // in for the license GUID as the id.
    super("stats", MessageType.Stats, null, userMetadata, jRebelMetadata);
    final Object guid = jsonMetrics.get("guid");
    // A missing or non-string guid rejects the message at construction.
    if (!(guid instanceof String)) {
      throw new IllegalArgumentException("guid must be present in jsonMetrics");
    }
    this.guid = (String)guid;
    this.jsonMetrics = jsonMetrics;
    this.isIdentifyOnly = isIdentifyOnly;
  }

  @Override
  public String getId() {
    return guid;
  }

  @Override
  protected ValueCollection loadValues() {
    return toValueCollection(jsonMetrics);
  }

  @SuppressWarnings("unchecked")
  private ValueCollection toValueCollection(JSONObject map) {
    final ValueCollection ret = new ValueCollection();
    // The JSON map is untyped, hence the cast; no entry is marked track-only, so the identify
    // properties equal all the properties.
    for (final Map.Entry<String, Object> e : (Set<Map.Entry<String, Object>>)map.entrySet()) {
      ret.add(e.getKey(), e.getValue());
    }

    return ret;
  }

  public boolean isIdentifyOnly() {
    return isIdentifyOnly;
  }
}
