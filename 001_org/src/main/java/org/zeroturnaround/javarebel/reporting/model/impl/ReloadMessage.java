/*
 * Extends the statistics event with reload-specific properties, including a one-time
 * reload.is-first flag whose sent state is stored in the supplied Preferences. Building the
 * properties therefore writes to preferences, and because values are cached per message, that
 * write normally happens at most once per message.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import java.util.Map;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.util.BooleanPreference;
import org.zeroturnaround.javarebel.preferences.util.PreferenceAdapterFactory;
import org.zeroturnaround.javarebel.reporting.FirstReloadUtil;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public class ReloadMessage extends StatisticsMessage {
    private final PreferenceAdapterFactory preferenceAdapter;
    private final Preferences preferences;

    public ReloadMessage(Licensing.SDKLicenseInfo info, final Preferences preferences, UserMetadata userMetadata, JRebelMetadata jRebelMetadata, MetricsStatistics statistics) {
        super("reload", MessageType.Reload, info, userMetadata, jRebelMetadata, statistics);
        this.preferences = preferences;
        // Exposes the constructor's preferences through PreferenceAdapterFactory so a typed
        // boolean preference can be obtained for the first-reload flag.
        preferenceAdapter = new PreferenceAdapterFactory() {
            @Override
            public Preferences getPrefs() {
                return preferences;
            }
        };
    }

    @Override
    protected ValueCollection loadValues() {
        // Reload values are merged last, so any key they share with the statistics values replaces
        // it.
        return ValueCollection.merge(super.loadValues(), reloadValues());
    }

    private ValueCollection reloadValues() {
        ValueCollection values = new ValueCollection();

        values.add("reloaded", String.valueOf(Boolean.TRUE));
        // Entries from FirstReloadUtil are copied as-is, after the fixed reloaded=true entry.
        for (Map.Entry<String, String> entry : FirstReloadUtil.createPropertiesForReloadMessage(statistics, preferences).entrySet()) {
            values.add(entry.getKey(), entry.getValue());
        }

        // Zero or a negative value means no saved first redeploy time, so the key is left out.
        if (statistics.getFirstSavedRedeploy() > 0L) {
            values.add("reload.first-time", toUtcTimeString(statistics.getFirstSavedRedeploy()));
        }

        BooleanPreference reloadIsFirstSent = preferenceAdapter.getBooleanPref("reload.is-first.sent", false);
        // The flag is marked sent as soon as it is added, before the message is delivered, and is
        // skipped for remoting license sources; being track-only, it stays out of the identify
        // properties.
        if (!reloadIsFirstSent.getValue() && !info.isLicenseSourceRemoting()) {
            reloadIsFirstSent.setValue(true);
            values.addTrackOnly("reload.is-first", true);
        }

        return values;
    }
}
