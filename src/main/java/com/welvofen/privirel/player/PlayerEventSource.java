package com.welvofen.privirel.player;

/**
 * A player whose playback events are reported: it names the device and the kind of player.
 */
public interface PlayerEventSource {
    String getAnalyticsDeviceId();

    String getPlayerType();
}
