/*
 * Callbacks fired when playback of a VideoModel starts and stops; the stop call also reports
 * watched and played time in milliseconds.
 */
package com.welvofen.privirel.player;

import android.content.Context;

import com.welvofen.privirel.player.model.VideoModel;

public interface PlayerEventListener {
    void onPlaybackStarted(Context applicationContext, PlayerEventSource source, VideoModel videoModel);
    void onPlaybackStopped(Context applicationContext,
                           PlayerEventSource source,
                           VideoModel videoModel,
                           long watchedMsec,
                           long playedMsec);
}
