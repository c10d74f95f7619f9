package com.welvofen.privirel.player

/**
 * A player whose playback events are reported: it names the device and the kind of player.
 */
interface PlayerEventSource {
    val analyticsDeviceId: String

    val playerType: String
}
