/*
 * Entry points that wrap one or more playable items in a Playlist and start TvPlayerActivity on
 * them. Every open method funnels into openPlayer. It first stores a new CurrentPlayContent on the
 * application, then sends a start-playback analytics event for the first item. Only then does it
 * start the activity, with the play-from-beginning flag and the analytics container as extras.
 */
package com.welvofen.privirel.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;

import com.welvofen.privirel.ng.analytics.Analytics;
import com.welvofen.privirel.ng.analytics.AnalyticsHelpers;
import com.welvofen.privirel.ng.analytics.Container;
import com.welvofen.privirel.ng.ui.tv.player.TvPlayerActivity;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import privirel.ng.data.Channel;
import privirel.ng.data.LiveStream;
import privirel.ng.data.Playable;
import privirel.ng.data.play.PlayProgram;
import privirel.ng.data.rapi.Recording;
import privirel.ng.mediamorph.data.Watchable;

public class PlayerHelper {

    public static void openLiveStreamPlayer(Context context, Channel channel) {
        List<Playable> playables = new ArrayList<>();
        playables.add(new LiveStream(channel));
        // Live, recording and catchup launches send a null container and a null title to
        // analytics.
        PlayerHelper.openPlayer(context, new Playlist(playables), false, null, null);
    }


    public static void openRecordingPlayer(Context context, Recording recording) {
        openRecordingPlayer(context, recording, false);
    }

    public static void openRecordingPlayer(Context context,
                                           Recording recording,
                                           boolean playFromBeginning) {
        List<Playable> playables = new ArrayList<>();
        playables.add(recording);
        PlayerHelper.openPlayer(context, new Playlist(playables), playFromBeginning, null, null);
    }

    public static void openCatchupPlayer(Context context, final List<PlayProgram> playProgramList) {
        // Passes a copy of the caller's list; the list must not be empty, because openPlayer reads
        // item 0.
        PlayerHelper.openPlayer(context, new Playlist(new ArrayList<>(playProgramList)), false, null, null);
    }

    public static void openCatchupPlayer(Context context, PlayProgram playProgram) {
        PlayerHelper.openPlayer(context, new Playlist(Collections.singletonList(playProgram)), false, null, null);
    }

    @SuppressLint("CheckResult")
    public static void openWatchablePlayer(Context context, Watchable watchable, Container container, String contentTitle) {
        List<Playable> playables = new ArrayList<>();
        playables.add(watchable);
        PlayerHelper.openPlayer(context, new Playlist(playables), false, container, contentTitle);
    }

    public static void openPlayablePlayer(Playable playable, Container container, String contentTitle, Context context) {
        List<Playable> playables = new ArrayList<>();
        playables.add(playable);
        PlayerHelper.openPlayer(context, new Playlist(playables), false, container, contentTitle);
    }


    /**
     * Requires a playlist with at least one item, since item 0 supplies the analytics dimensions.
     * The play content is set before the activity is started.
     */
    private static void openPlayer(Context context, Playlist playlist, boolean playFromBeginning, Container container,
            String contentTitle) {
        PrivirelApplication.getInstance().setPlayContent(new CurrentPlayContent(playlist));
        AnalyticsHelpers.addDimensions(Analytics.event("content-engagement", "start-playback"), playlist.getItem(0), container)
                .label(contentTitle)
                .send();
        Intent intent = new Intent(context, TvPlayerActivity.class);
        intent.putExtra("play_from_beginning", playFromBeginning);
        intent.putExtra("container", container);
        context.startActivity(intent);
    }

    /**
     * Both arguments must use the same unit; the ratio is computed in float and truncated, so
     * 30000 of 120000 gives 25. With a zero duration the result is 0 when nothing has played and
     * Integer.MAX_VALUE for a positive position, because Java casts NaN and infinity to int that
     * way.
     */
    public static int getPlaybackPercentage(long playedPositionMsec, long duration) {
        return (int) ((playedPositionMsec / (float) duration) * 100);
    }
}
