package com.welvofen.privirel.ng.model;

import com.welvofen.privirel.ng.model.download.DownloadData;

import io.reactivex.rxjava3.core.Completable;

import java.util.ArrayList;
import java.util.List;

import privirel.ng.data.Playable;
import privirel.ng.data.usagestats.PlayerUsageStats;

/**
 * Content downloaded for offline playback, and player usage events kept while the device is
 * offline. This TV app has no download feature, so no playable has download data here.
 */
public class PrivirelDownloadManager {
    private final List<PlayerUsageStats> offlineUsageStats = new ArrayList<>();

    /**
     * The download of the playable, or null when it is not downloaded.
     */
    public DownloadData getDownloadData(Playable playable) {
        return null;
    }

    /**
     * Keeps a usage event that could not be sent.
     */
    public Completable addUsageStatsOfflineEventToQueue(PlayerUsageStats usageStats) {
        return Completable.fromAction(() -> {
            synchronized (offlineUsageStats) {
                offlineUsageStats.add(usageStats);
            }
        });
    }
}
