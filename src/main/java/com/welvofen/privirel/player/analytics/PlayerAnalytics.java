/*
 * Reports player start and stop to two sinks: a usage-stats REST call and an analytics event that
 * carries the playable's dimensions. A start stores a Unix-seconds timestamp on the instance. The
 * next stop reuses that same timestamp for its STOP report and then clears it, so each START gets
 * at most one STOP. Calls with a null video model are ignored. Delivery is fire-and-forget, and
 * results are only logged.
 */
package com.welvofen.privirel.player.analytics;

import android.content.Context;

import com.welvofen.privirel.ng.analytics.Analytics;
import com.welvofen.privirel.ng.analytics.AnalyticsHelpers;
import com.welvofen.privirel.player.PlayerEventListener;
import com.welvofen.privirel.player.PlayerEventSource;
import com.welvofen.privirel.player.PlayerHelper;
import com.welvofen.privirel.player.model.VideoModel;
import com.welvofen.privirel.ui.PrivirelApplication;

import retrofit2.HttpException;

import privirel.model.Utility;
import privirel.ng.data.Playable;
import privirel.ng.mediamorph.data.UsageStats;

public class PlayerAnalytics implements PlayerEventListener {
    private static final String TAG = PlayerAnalytics.class.getSimpleName();
    /**
     * Seconds since epoch as text, set on start and cleared after the STOP report; null means no
     * start is pending, so a stop then sends only the analytics event.
     */
    private String timestamp;

    @Override
    public void onPlaybackStarted(Context context, PlayerEventSource source, VideoModel videoModel) {
        if (videoModel == null) {
            return;
        }

        // Integer division truncates to whole seconds, e.g. 12345678 ms becomes "12345".
        timestamp = Long.toString(System.currentTimeMillis() / 1000);

        Playable playable = videoModel.getPlayable();
        UsageStats usageStats = videoModel.getReceivedUsageStats();

        sendPlayerUsageStats(context, playable, "START", source.getAnalyticsDeviceId(), source.getPlayerType(), timestamp, usageStats);

        AnalyticsHelpers.addDimensions(Analytics.event("player", "start"), playable).send();
    }

    @Override
    public void onPlaybackStopped(Context context, PlayerEventSource source, VideoModel videoModel, long startPos, long stopPos) {
        if (videoModel == null) {
            return;
        }

        Playable playable = videoModel.getPlayable();

        if (timestamp != null) {
            UsageStats usageStats = videoModel.getReceivedUsageStats();
            sendPlayerUsageStats(context, playable, "STOP", source.getAnalyticsDeviceId(), source.getPlayerType(), timestamp, usageStats);
            timestamp = null;
        }

        // The end event's value is the percentage that PlayerHelper derives from the start and
        // stop positions.
        AnalyticsHelpers.addDimensions(Analytics.event("player", "end").value(PlayerHelper.getPlaybackPercentage(startPos, stopPos)), playable).send();
    }

    /**
     * Subscribes at once and keeps no handle. Success logs at verbose level; only HTTP errors are
     * logged, with their status code, and other errors produce no log.
     */
    private static void sendPlayerUsageStats(Context context, Playable playable, String event, String id, String player, String timestampUnix, UsageStats usageStats) {
        PrivirelApplication.getInstance().getRestAPI().sendPlayerUsageStats(context, playable, event, id, player, timestampUnix, usageStats)
                .subscribe(
                        () -> Utility.Log.v(TAG, "sendPlayerUsageStats.onResponse: success"),
                        e -> {
                            if (e instanceof HttpException) {
                                Utility.Log.e(TAG, "sendPlayerUsageStats.onErrorResponse: failed: %d", ((HttpException) e).code());
                            }
                        }
                );
    }
}
