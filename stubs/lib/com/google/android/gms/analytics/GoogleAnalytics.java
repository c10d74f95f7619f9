/*
 * Library stand-in: Google Analytics v4 (com.google.android.gms:play-services-analytics). The served
 * 8.4.0 can't run beside play-services-basement 18, which Firebase needs, and the later versions need
 * play-services-analytics-impl, which no registry serves. Only the members the app calls; the trackers
 * assemble each hit's parameters and log it, as no collection service is reachable.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private boolean appOptOut;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    /** While opted out, trackers send nothing. */
    public void setAppOptOut(boolean optOut) {
        appOptOut = optOut;
    }

    public boolean getAppOptOut() {
        return appOptOut;
    }
}
