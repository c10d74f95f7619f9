package com.welvofen.privirel.ng.model;

import privirel.ng.data.Playable;

/**
 * A playable with the position the user stopped watching it at (seconds) and when.
 */
public class WatchedPlayable {
    private final Playable playable;
    private int stopPosition;
    private long timestamp;

    private WatchedPlayable(Playable playable) {
        this.playable = playable;
    }

    public static WatchedPlayable from(Playable playable) {
        return new WatchedPlayable(playable);
    }

    public Playable getPlayable() {
        return playable;
    }

    public int getStopPosition() {
        return stopPosition;
    }

    public void setStopPosition(int stopPosition) {
        this.stopPosition = stopPosition;
    }

    /**
     * When the position was saved, in milliseconds since the epoch.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * In seconds.
     */
    public int getPlayableDuration() {
        return playable.getDurationInSeconds();
    }

    /**
     * Started but not watched to the end.
     */
    public boolean isUnfinished() {
        return stopPosition > 0 && stopPosition < getPlayableDuration();
    }
}
