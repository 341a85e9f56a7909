package org.zeroturnaround.javarebel.reporting;

import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.SDKLicenceInfoProvider;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.backend.HttpMessageBackend;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

/**
 * Creates the {@link Metrics} of an installation: its filters, error callbacks, executor and back-ends.
 */
public class MetricsBuilder {

  private static final int RETRY_COUNT = 3;
  private static final long RETRY_DELAY = 60 * 1000L;
  private static final int MESSAGE_DELAY = 0;

  private final Preferences preferences;
  private final MetricsExecutor executor;
  private final UserMetadata userMetadata;
  private final JRebelMetadata jRebelMetadata;
  private final SDKLicenceInfoProvider licenceInfoProvider;
  private final MetricsStatistics stats;
  private final List<MetricsFilter> filters = new ArrayList<MetricsFilter>();
  private final List<MessagingErrorCallback> errorCallbacks = new ArrayList<MessagingErrorCallback>();

  private MetricsBuilder(Preferences preferences, MetricsExecutor executor, UserMetadata userMetadata, JRebelMetadata jRebelMetadata,
                         SDKLicenceInfoProvider licenceInfoProvider, MetricsStatistics stats) {
    this.preferences = preferences;
    this.executor = executor;
    this.userMetadata = userMetadata;
    this.jRebelMetadata = jRebelMetadata;
    this.licenceInfoProvider = licenceInfoProvider;
    this.stats = stats;
  }

  public static MetricsBuilder getInstance(Preferences preferences, UserMetadata userMetadata, JRebelMetadata jRebelMetadata,
                                           SDKLicenceInfoProvider licenceInfoProvider, MetricsStatistics stats) {
    return getInstance(preferences, new MetricsExecutor(RETRY_COUNT, RETRY_DELAY), userMetadata, jRebelMetadata, licenceInfoProvider, stats);
  }

  public static MetricsBuilder getInstance(Preferences preferences, MetricsExecutor executor, UserMetadata userMetadata, JRebelMetadata jRebelMetadata,
                                           SDKLicenceInfoProvider licenceInfoProvider, MetricsStatistics stats) {
    return new MetricsBuilder(preferences, executor, userMetadata, jRebelMetadata, licenceInfoProvider, stats);
  }

  public MetricsBuilder addFilter(MetricsFilter filter) {
    filters.add(filter);
    return this;
  }

  public MetricsBuilder addGlobalErrorCallback(MessagingErrorCallback callback) {
    errorCallbacks.add(callback);
    return this;
  }

  public Metrics build() {
    return new MixpanelMetrics(preferences, userMetadata, jRebelMetadata, executor, filters, errorCallbacks,
        new ArrayList<MessagingCallback>(), MESSAGE_DELAY, licenceInfoProvider,
        new HttpMessageBackend(HttpMessageBackend.TRACK), new HttpMessageBackend(HttpMessageBackend.REGISTER), stats);
  }
}
