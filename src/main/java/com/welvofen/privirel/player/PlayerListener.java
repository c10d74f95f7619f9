/*
 * Callbacks a player raises for initialization, completion, errors with extra data, and bitrate
 * changes.
 */
package com.welvofen.privirel.player;

/**
 * Player event listeners
 */
public interface PlayerListener{

    void onPlaybackFinished();

    void onError(PlayerError error, String errorData);

    void onBitrateChanged(int bitrate);

    void onPlayerInitialized();
}
