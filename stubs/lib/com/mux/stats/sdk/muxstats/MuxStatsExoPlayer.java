package com.mux.stats.sdk.muxstats;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.google.android.exoplayer2.ExoPlayer;
import com.mux.stats.sdk.core.model.CustomerPlayerData;
import com.mux.stats.sdk.core.model.CustomerVideoData;

/**
 * Stand-in for the Mux playback analytics SDK (not served by the registry). There is no analytics service to
 * report to here, so a view's data and its changes go to the log, tag "MuxStats"; the members are those the app
 * calls.
 */
public class MuxStatsExoPlayer {
    private static final String TAG = "MuxStats";
    private final CustomerPlayerData playerData;
    private CustomerVideoData videoData;
    private int streamType = -1;
    private int width;
    private int height;

    public MuxStatsExoPlayer(Context context, ExoPlayer player, String playerName, CustomerPlayerData playerData,
                             CustomerVideoData videoData) {
        this.playerData = playerData;
        this.videoData = videoData;
        Log.i(TAG, "view of " + playerName + ": " + playerData + (videoData != null ? ", " + videoData : ""));
    }

    public void setPlayerView(View view) {
    }

    public void setScreenSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setStreamType(int type) {
        this.streamType = type;
    }

    public void videoChange(CustomerVideoData videoData) {
        this.videoData = videoData;
        Log.i(TAG, "video change: " + videoData + ", stream type " + streamType + ", screen " + width + "x" + height);
    }

    public void release() {
        Log.i(TAG, "view ended: " + playerData + ", " + videoData);
    }
}
