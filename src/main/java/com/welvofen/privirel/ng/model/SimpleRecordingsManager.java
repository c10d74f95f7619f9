/*
 * Caches one named list of recordings and notifies listeners when a fetched list differs from the
 * cached one. Subclasses implement update to fetch, then call onResponse. onResponse converts the
 * array to a list, then compares and stores it through setRecordings, and notifies listeners only
 * on a change. lastUpdateTime both throttles fetches through shouldUpdate and, at -1, forces the
 * next response to count as a change.
 */
package com.welvofen.privirel.ng.model;

import com.welvofen.privirel.ng.ui.recordings.PlayableBookmarkUpdated;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import privirel.model.Utility;
import privirel.ng.data.Playable;
import privirel.ng.data.rapi.Recording;

public abstract class SimpleRecordingsManager {
    private static final String TAG = "SimpleRecordingsManager";

    private final String name;
    private List<Recording> recs;
    /**
     * A HashSet ignores duplicate registrations and calls listeners in no fixed order.
     */
    private final Set<SimpleRecordingsListener> listeners = new HashSet<>();
    private long lastUpdateTime = -1;

    public SimpleRecordingsManager(String name) {
        this.name = name;
        this.recs = new ArrayList<>();

        // Registration is needed so that onPlayableBookmarkUpdated receives bookmark events.
        EventBus.getDefault().register(this);
    }

    public abstract void update();
    public void addListener(SimpleRecordingsListener listener) { listeners.add(listener); }
    public void removeListener(SimpleRecordingsListener listener) { listeners.remove(listener); }

    /**
     * Does not notify listeners. Resetting the timestamp makes the next response count as changed,
     * even an empty one.
     */
    public void clear() {
        lastUpdateTime = -1;
        recs.clear();
    }

    private boolean setRecordings(List<Recording> recs) {
        // Compares with List.equals, which checks elements in order. The timestamp is refreshed
        // even when nothing changed, which delays the next shouldUpdate.
        boolean updated = lastUpdateTime < 0 || !this.recs.equals(recs);
        if (updated) {
            this.recs = recs;
        }
        lastUpdateTime = System.currentTimeMillis();
        return updated;
    }

    /**
     * With lastUpdateTime at -1 the difference is huge, so this returns true. For example, after
     * an update at 1,000,000 ms it returns false at 1,299,999 and true from 1,300,000.
     */
    public boolean shouldUpdate() {
        long timeSinceUpdate = System.currentTimeMillis() - lastUpdateTime;
        // update at most every 5 minutes
        return timeSinceUpdate >= 300000L;
    }

    public void invalidate() {
        lastUpdateTime = -1;
        update();
    }

    /**
     * Returns the cached list itself, not a copy.
     */
    public List<Recording> getRecordings() { return recs; }

    protected void onResponse(Recording[] recs) {
        List<Recording> response = getAsList(recs);
        handleResponse(response);
    }

    private void handleResponse(List<Recording> response) {
        boolean updated = setRecordings(response);
        if (updated) {
            Utility.Log.v(TAG, "onResponse: [%s] list of recordings changed", name);
            for (SimpleRecordingsListener listener : listeners) {
                listener.onSimpleRecordingsChanged(name, getRecordings());
            }
        }
    }

    private static List<Recording> getAsList(Recording[] recs) {
        // A null array becomes an empty list, so a null response can still replace a non-empty
        // cache and notify listeners.
        if (null == recs) return new ArrayList<>();
        List<Recording> recsList = new ArrayList<>(recs.length);
        Collections.addAll(recsList, recs);
        return recsList;
    }

    @Subscribe
    public void onPlayableBookmarkUpdated(PlayableBookmarkUpdated event) {
        Playable updatedPlayable = event.playable;

        // update bookmark of matching recording
        if (updatedPlayable instanceof Recording) {
            Recording recording = (Recording) updatedPlayable;
            // Updates every cached recording with the same program id in place, without notifying
            // listeners.
            for (Recording r : recs) {
                if (r.getProgramId() == recording.getProgramId()) {
                    r.setPlayPosition(recording.getPlayPosition());
                }
            }
        }
    }

    public interface SimpleRecordingsListener {
        void onSimpleRecordingsChanged(String name, List<Recording> recordings);
    }
}
