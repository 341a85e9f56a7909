/*
 * Builds usage and licensing reports and delivers them to two message backends, throttling some
 * message kinds and recording progress in preferences. Most public send methods wrap message
 * construction in a builder and hand it to sendAsync, which queues a task on the executor; that
 * task builds the message, checks it against every filter in filterAndSend, and send then delivers
 * it and runs the success or error callbacks. Activation bypasses the executor: the register and
 * activate messages are sent on the calling thread to separate backends. Throttle deadlines and
 * the startup flag are static, so all instances in the JVM share them. The startup count and
 * last-sent dates are written only from success callbacks, so a failed send leaves them unchanged.
 */
package org.zeroturnaround.javarebel.reporting;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.SDKLicenceInfoProvider;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.backend.LazyInitMessageBackendDecorator;
import org.zeroturnaround.javarebel.reporting.backend.MessageBackend;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.model.impl.ActivateMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.CloudRemoteStatsMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.ConfiguredMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.ConnectivityMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.MulticastMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.RegisterMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.ReloadMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.StartupMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.StatisticsMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.StatsMessage;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.SpringStatsListener;

public class MixpanelMetrics implements Metrics {

  private static final long MIN_RELOAD_INTERVAL = 5000L;
  /**
   * Read once when the class loads, so changing the system property later has no effect.
   */
  private static final boolean IS_TESTING_METRICS = "true".equals(System.getProperty("rebel.test.metrics"));
  /**
   * In testing mode stats may be checked every 5 seconds instead of every 300000 ms.
   */
  private static final long MIN_STATS_INTERVAL = IS_TESTING_METRICS ? MIN_RELOAD_INTERVAL : 1000 * 60 * 5; //5 minutes
  private static final long MIN_CLOUDREMOTE_STATS_INTERVAL = IS_TESTING_METRICS ? MIN_RELOAD_INTERVAL : 1000 * 60 * 60; //1 hour
  private static final String CONFIGURED_FIRST_TIME = "configured-startup-time";
  private static final String STARTUP_FIRST_TIME = "first-startup-time";
  private static final String STARTUP_COUNT_KEY = "last-startup-count";
  private static final String LAST_STATS_DATE_KEY = "last-stats-date";
  private static final String LAST_CLOUD_REMOTE_STATS_DATE_KEY = "last-cr-stats-date";

  private final MetricsExecutor executor;
  /**
   * Static, so the once-only startup message and the throttle deadlines below apply across every
   * instance, not per instance.
   */
  private static volatile boolean startupMessageSent = false;
  private static volatile long nextReloadEventAllowedAt = 0L;
  private static volatile long nextStatsCheckAllowedAt = 0L;
  private static volatile long nextCloudRemoteMsgCheckAllowedAt = 0L;
  private final SDKLicenceInfoProvider licenceInfoProvider;
  private final MessageBackend segmentIOBackend;
  private final MessageBackend registerBackend;

  private final Preferences preferences;
  private final UserMetadata userMetadata;
  private final JRebelMetadata jRebelMetadata;
  private final List<MetricsFilter> filters;

  private final List<MessagingErrorCallback> globalErrorCallbacks;
  private final List<MessagingCallback> globalSuccessCallbacks;
  /**
   * Passed to executor.add with every queued task.
   */
  private final int messageDelay;
  private final MetricsStatistics stats;

  MixpanelMetrics(Preferences preferences, UserMetadata userMetadata, JRebelMetadata jRebelMetadata,
                  MetricsExecutor executor, List<MetricsFilter> filters, List<MessagingErrorCallback> globalErrorCallbacks,
                  List<MessagingCallback> globalSuccessCallbacks, int messageDelay, SDKLicenceInfoProvider licenceInfoProvider,
                  MessageBackend segmentIOBackend, MessageBackend registerBackend, MetricsStatistics stats) {
    this.licenceInfoProvider = licenceInfoProvider;
    this.preferences = preferences;
    this.segmentIOBackend = new LazyInitMessageBackendDecorator(segmentIOBackend);
    this.registerBackend = new LazyInitMessageBackendDecorator(registerBackend);
    this.userMetadata = userMetadata;
    this.jRebelMetadata = jRebelMetadata;
    this.filters = filters;
    this.globalErrorCallbacks = globalErrorCallbacks;
    this.globalSuccessCallbacks = globalSuccessCallbacks;
    this.messageDelay = messageDelay;
    this.stats = stats;
    this.executor = executor;
    // Constructing an instance starts the executor; shutdown is the matching call that stops it.
    this.executor.start();
  }

  public void sendActivationMessage(final Licensing.SDKLicenseInfo licenseInfo, MessagingErrorCallback registerErrorCallback, MessagingErrorCallback activateErrorCallback) {
    try {
      // Sent synchronously with no per-call success callbacks. send has already reported any
      // IOException to the error callbacks, so catching it here lets the activate message still go
      // out when registration fails.
      filterAndSend(new RegisterMessage(licenseInfo, userMetadata, jRebelMetadata), registerBackend, null, new MessagingErrorCallback[]{registerErrorCallback});
    } catch (IOException e) {
      // Ignore, handled by callbacks
    }

    try {
      filterAndSend(new ActivateMessage(licenseInfo, userMetadata, jRebelMetadata, preferences, stats), segmentIOBackend, null, new MessagingErrorCallback[]{activateErrorCallback});
    } catch (IOException e) {
      // Ignore, handled by callbacks
    }
  }

  public void sendReloadMessage() {
    long now = System.currentTimeMillis();
    // Reloads inside the window are dropped, not deferred: a reload at 10000 ms sets the next
    // allowed time to 15000, so one at 12000 is ignored and one at 15000 is sent.
    if (now < nextReloadEventAllowedAt) {
      return;
    }
    nextReloadEventAllowedAt = now + MIN_RELOAD_INTERVAL;
    sendAsync(new MessageBuilder() {
      @Override
      public ReportMessage build() {
        return new ReloadMessage(licenceInfoProvider.getLicenceInfo(), preferences, userMetadata, jRebelMetadata, stats);
      }
    });
  }

  public void sendConfiguredMessage(final boolean isDirectoryMonitored) {
    sendAsync(new MessageBuilder() {
      @Override
      public ReportMessage build() {
        // getFirstTime runs inside build, on the executor thread; the first call stores the
        // current time under the configured key.
        return new ConfiguredMessage(licenceInfoProvider.getLicenceInfo(), getFirstTime(CONFIGURED_FIRST_TIME), isDirectoryMonitored, userMetadata, jRebelMetadata, stats);
      }
    });
  }

  public void sendStartupMessage() {
    // The flag is set before sending, so even a failed startup send is not retried in this JVM.
    if (startupMessageSent) {
      return;
    }
    startupMessageSent = true;

    // A stored count of "4" gives 5 here; it is persisted only in the success callback, so a
    // failed send leaves "4". A non-numeric stored value makes Long.valueOf throw
    // NumberFormatException.
    final long count = 1 + Long.valueOf(preferences.get(STARTUP_COUNT_KEY, "0"));
    sendAsync(new MessageBuilder() {
      @Override
      public ReportMessage build() {
        return new StartupMessage(licenceInfoProvider.getLicenceInfo(), getFirstTime(STARTUP_FIRST_TIME), count, userMetadata, jRebelMetadata, stats);
      }
    }, new MessagingCallback() {
      @Override
      public void callback(ReportMessage reportMessage) {
        preferences.put(STARTUP_COUNT_KEY, String.valueOf(count));
      }
    });
  }

  public void sendStatsMessage() {
    long now = System.currentTimeMillis();
    if (now < nextStatsCheckAllowedAt) {
      return;
    }
    nextStatsCheckAllowedAt = now + MIN_STATS_INTERVAL;

    // In testing mode the stored date is ignored, so every check takes the new-install path below.
    String lastStatsDate = (!IS_TESTING_METRICS) ? preferences.get(LAST_STATS_DATE_KEY) : null;
    LinkedList<StatsMessageBuilder> messageBuilders = createStatsMessages(lastStatsDate, System.currentTimeMillis());
    if (messageBuilders.isEmpty()) {
      return;
    }

    // This is a new install case
    // Thus we don't need all the stats for previous days, only for current
    if (lastStatsDate == null && messageBuilders.size() > 1) {
      // Keeps only the most recent daily, e.g. three dailies reduce to just the last one.
      StatsMessageBuilder last = messageBuilders.getLast();
      messageBuilders.clear();
      messageBuilders.add(last);
    }

    // Each daily becomes its own queued task. Its callback records that daily's date and clears
    // the debugger, remote and Spring counters after each successful send.
    for (final StatsMessageBuilder builder : messageBuilders) {
      sendAsync(builder, new MessagingCallback() {
        @Override
        public void callback(ReportMessage reportMessage) {
          if (!IS_TESTING_METRICS) {
            preferences.put(LAST_STATS_DATE_KEY, builder.getDaily().getDate());
          }
          DebuggerUtil.notifyStatsSentSuccessfully(preferences);
          RemoteStatsUtil.notifyStatsSentSuccessfully(preferences);
          SpringStatsListener.clearValues(preferences);
        }
      });
    }
  }

  private LinkedList<StatsMessageBuilder> createStatsMessages(String lastStatsDate, long currentTimeMillis) {
    List<MetricsStatistics.Daily> allTimeDailies = stats.getDailyStatistics(lastStatsDate, currentTimeMillis);
    LinkedList<StatsMessageBuilder> messageBuilders = new LinkedList<StatsMessageBuilder>();

    if (allTimeDailies.isEmpty()) {
      return messageBuilders;
    }

    //We do have the data in some dailies so we do need the rest values
    final String[][] usedContainers = stats.getUsedContainers();
    // Containers, deploy count and startup count are read once and captured by every builder, so
    // all daily messages from one call carry the same totals.
    final long deployCount = stats.getTotalRedeployCount();

    // Reads the last persisted count, which sendStartupMessage updates only after a successful
    // startup send.
    final long startupCount = Long.valueOf(preferences.get(STARTUP_COUNT_KEY, "0"));
    for (final MetricsStatistics.Daily daily : allTimeDailies) {
      messageBuilders.add(new StatsMessageBuilder() {
        @Override
        public MetricsStatistics.Daily getDaily() {
          return daily;
        }

        @Override
        public ReportMessage build() {
          // Message construction is deferred until the executor runs the builder;
          // createStatsMessage instead calls build directly.
          return new StatsMessage(licenceInfoProvider.getLicenceInfo(), daily, usedContainers, deployCount, startupCount, userMetadata, jRebelMetadata, preferences, stats);
        }
      });
    }

    return messageBuilders;
  }

  public ReportMessage createStatsMessage() {
    return createStatsMessage(System.currentTimeMillis());
  }

  /**
   * Unlike sendStatsMessage, this uses the stored date even in testing mode, sends nothing, writes
   * no preferences and keeps only the latest daily.
   */
  public ReportMessage createStatsMessage(long currentTimeMillis) {
    String lastStatsDate = preferences.get(LAST_STATS_DATE_KEY);
    LinkedList<StatsMessageBuilder> messageBuilders = createStatsMessages(lastStatsDate, currentTimeMillis);

    if (!messageBuilders.isEmpty()) {
      return messageBuilders.getLast().build();
    }
    // With no dailies, an anonymous StatisticsMessage named "stats" of type Stats is returned,
    // carrying no daily data.
    return new StatisticsMessage("stats", MessageType.Stats, licenceInfoProvider.getLicenceInfo(), userMetadata, jRebelMetadata, stats) {
      // represents empty stats
    };
  }

  public void sendMulticastMessage() {
    sendAsync(new MessageBuilder() {
      @Override
      public ReportMessage build() {
        return new MulticastMessage(licenceInfoProvider.getLicenceInfo(), userMetadata, jRebelMetadata, stats);
      }
    });
  }

  public void sendCloudRemoteStatsMessage(final CloudRemoteStatsMessage message, final MessagingCallback... messagingCallbacks) {
    // Identify-only messages are throttled in memory to one per hour (5 seconds in testing); all
    // others are limited to one per UTC day through preferences.
    if(message.isIdentifyOnly()) {
      long now = System.currentTimeMillis();
      if (now < nextCloudRemoteMsgCheckAllowedAt) {
        return;
      }
      nextCloudRemoteMsgCheckAllowedAt = now + MIN_CLOUDREMOTE_STATS_INTERVAL;

      sendAsync(new MessageBuilder() {
        @Override
        public ReportMessage build() {
          return message;
        }
      }, messagingCallbacks);
    } else {
      //put into preferences key & value containing last date
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
      // Fixed UTC zone and zero-padded yyyy-MM-dd make string order match date order, so compareTo
      // can compare days directly.
      sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
      final String today = sdf.format(new Date());
      String lastCloudRemoteStatsDate = preferences.get(LAST_CLOUD_REMOTE_STATS_DATE_KEY);
      if (lastCloudRemoteStatsDate != null) {
        // Returns when the stored day equals today, and also when it is later than today, for
        // example after the clock moves backwards.
        if (today.compareTo(lastCloudRemoteStatsDate) <= 0) {
          return;
        }
      }

      // current transmission is successful, write the day
      MessagingCallback[] allCallbacks = new MessagingCallback[messagingCallbacks.length + 1];
      // The date-writing callback goes first so it runs before the caller's callbacks, and only
      // after the backend accepted the message.
      allCallbacks[0] = new MessagingCallback() {
        @Override
        public void callback(ReportMessage reportMessage) {
          preferences.put(LAST_CLOUD_REMOTE_STATS_DATE_KEY, today);
        }
      };
      // Copies the caller's callbacks into slots 1..n after the date callback.
      System.arraycopy(messagingCallbacks, 0, allCallbacks, 1, messagingCallbacks.length);
      sendAsync(new MessageBuilder() {
        @Override
        public ReportMessage build() {
          return message;
        }
      }, allCallbacks);
    }
  }

  private void sendAsync(final MessageBuilder messageBuilder, final MessagingCallback... callbacks) {
    executor.add(new Runnable() {
      public void run() {
        try {
          // Every queued message goes to segmentIOBackend with no per-call error callbacks. The
          // IOException is already reported by send and is rethrown unchecked inside the executor
          // task.
          filterAndSend(messageBuilder.build(), segmentIOBackend, callbacks, null);
        } catch (IOException e) {
          throw new RuntimeException(e);
        }
      }
    }, messageDelay);
  }

  private void filterAndSend(ReportMessage report, MessageBackend backend, MessagingCallback[] callbacks, MessagingErrorCallback[] errorCallbacks) throws IOException {
    // A single filter that discards the message skips delivery and every callback, success or
    // error.
    for (MetricsFilter metricsFilter : filters) {
      if (metricsFilter.shouldDiscardMessage(report)) {
        return;
      }
    }
    send(report, backend, callbacks, errorCallbacks);
  }

  private void send(ReportMessage report, MessageBackend backend, MessagingCallback[] callbacks, MessagingErrorCallback[] errorCallbacks) throws IOException {
    try {
      // Global success callbacks run before per-call ones. An exception thrown by any callback
      // also lands in the catch below, so error callbacks can fire after the backend succeeded.
      backend.sendMessage(report);
      for (MessagingCallback callback : globalSuccessCallbacks) {
        callback.callback(report);
      }
      if (callbacks != null) {
        for (MessagingCallback callback : callbacks) {
          callback.callback(report);
        }
      }
    } catch (Exception e) {
      for (MessagingErrorCallback errorCallback : globalErrorCallbacks) {
        errorCallback.callback(report, e);
      }
      if (errorCallbacks != null) {
        for (MessagingErrorCallback errorCallback : errorCallbacks) {
          errorCallback.callback(report, e);
        }
      }
      // Only IOException is rethrown; any other exception is reported to the error callbacks and
      // then swallowed.
      if (e instanceof IOException) {
        throw (IOException) e;
      }
    }
  }

  public void sendConnectivityMessage(final boolean offline) {
    sendAsync(new MessageBuilder() {
      @Override
      public ReportMessage build() {
        return new ConnectivityMessage(licenceInfoProvider.getLicenceInfo(), offline, userMetadata, jRebelMetadata, stats);
      }
    });
  }

  /**
   * Returns time stamp (in milliseconds) of the first JRebel startup for specified key.
   */
  private long getFirstTime(String key) {
    // Not stored yet means this is the first call for the key: the current time is saved and
    // returned, and later calls parse the saved value.
    final String firstStartupTime = preferences.get(key);
    if (firstStartupTime == null) {
      final long time = System.currentTimeMillis();
      preferences.put(key, Long.toString(time));
      return time;
    }
    return Long.valueOf(firstStartupTime);
  }

  /**
   * Lets each message be built later on the executor thread rather than when the send method is
   * called.
   */
  private interface MessageBuilder {
    ReportMessage build();
  }

  /**
   * Exposes the daily so the success callback can record which date was sent.
   */
  private interface StatsMessageBuilder extends MessageBuilder {
    MetricsStatistics.Daily getDaily();
  }

  public void shutdown() {
    // Stops the executor started in the constructor.
    executor.stop();
  }
}
