/*
 * Keeps an EPGRecordingsStore listener together with the time range it asked for, so the two
 * travel as one value.
 */
package com.welvofen.privirel.ng.model;

import privirel.ng.data.TimeRange;

/**
 * A listener waiting for the recordings of a time range.
 */
public class PendingEPGRecordingDataRequest {
    /**
     * Both fields are final and are set only by the constructor, and neither is checked for null.
     */
    private final EPGRecordingsStore.EPGRecordingsStoreListener listener;
    private final TimeRange timeRange;

    public PendingEPGRecordingDataRequest(EPGRecordingsStore.EPGRecordingsStoreListener listener, TimeRange timeRange) {
        this.listener = listener;
        this.timeRange = timeRange;
    }

    public EPGRecordingsStore.EPGRecordingsStoreListener getListener() {
        return listener;
    }

    public TimeRange getTimeRange() {
        return timeRange;
    }
}
