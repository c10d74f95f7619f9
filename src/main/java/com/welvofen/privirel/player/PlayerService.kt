/*
 * Declares an Android Service that also acts as an ExoPlayer Player.Listener, a PlayerEventSource
 * and a bandwidth-meter listener; it reports its player type as "exoplayer_service" and ignores
 * bandwidth samples.
 */
package com.welvofen.privirel.player

import android.app.Service
import android.content.Intent
import android.os.IBinder

import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.upstream.BandwidthMeter

/**
 * This class is currently not implemented.
 */
class PlayerService : Service(), Player.Listener, PlayerEventSource, BandwidthMeter.EventListener {

    override fun onBind(intent: Intent?): IBinder = TODO("Not yet implemented")

    override val analyticsDeviceId: String
        get() = TODO("Not yet implemented")

    override val playerType: String = "exoplayer_service"

    override fun onBandwidthSample(elapsedMs: Int, bytesTransferred: Long, bitrateEstimate: Long) {

    }
}
