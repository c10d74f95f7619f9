package com.welvofen.privirel.player;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.welvofen.privirel.player.model.TrackModel;
import com.welvofen.privirel.player.model.VideoModel;

/**
 * Positions and durations here are in seconds. PlayerEventListener reports its times in
 * milliseconds.
 */
public interface PlayerControlInterface extends PlayerEventSource {
    enum AspectRatio{
        KEEP_RATIO, ASPECT_FILL
    }

    /**
     * close() leaves the player STOPPED. Because init is asynchronous, callers should wait for
     * PlayerListener before sending commands.
     */
    enum PlayerState{
        OPENING, PAUSED, PLAYING, STOPPED
    }

    /**
     * Initialize and open player. Player open is async process and so PlayerListener is required to
     * inform when PlayerHandler can receive commands from caller.
     *
     *
     * @param context           Application context
     * @param videoModel        Video model for player.
     * @param targetLayout      Target layout container for player
     * @param listener          Player listener
     * @param eventListener     Listener to all player events Can be null
     * @param autoStartPlayback If player should start playback automatically or not
     */
    void init(Context context,
              VideoModel videoModel,
              ViewGroup targetLayout,
              PlayerListener listener,
              PlayerEventListener eventListener,
              boolean autoStartPlayback);


    /**
     * close player will close player and remove it from layout container and
     * set's PlayerHandler state to Stopped
     *
     * @param activity The host activity
     */
    void close(Activity activity);

    /**
     * Start video playback. When called player state should change to playing.
     */
    void play();

    /**
     * When video is playing pause playback.
     */
    void pause();

    /**
     * Set video progress position
     * @param positionSeconds new position on video seconds
     * @return true if player supports progress positioning
     */
    boolean setPosition(long positionSeconds);

    /**
     * Get current video playback position.
     *
     * @return video playback position in seconds
     */
    long getPosition();

    /**
     * Get video duration in order that user sees information what video length will be.
     *
     * @return video length in seconds
     */
    long getDuration();

    /**
     * Get player current state
     *
     * @return player state
     */
    PlayerState getPlayerState();

    /**
     * Set player aspect ratio
     */
    void setAspectRatio(AspectRatio ratio);

    /**
     * Set the audio track for media player. This can be called before the media player is initialized
     *
     * @param track TrackInfo object containing track information.
     */
    void setAudioTrack(TrackModel track);

    /**
     * Set the subtitle track for media player. This can be called before the media player is initialized
     *
     * @param track TrackInfo object containing track information.
     */
    void setSubtitle(TrackModel track);

    void initializationComplete();
}
