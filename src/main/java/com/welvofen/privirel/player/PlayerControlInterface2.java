package com.welvofen.privirel.player;

import com.welvofen.privirel.player.model.TrackModel;

import io.reactivex.rxjava3.core.Observable;

import java.util.List;

/**
 * Extended player interface
 */

public interface PlayerControlInterface2 extends PlayerControlInterface {

    /**
     * Observe player state changes.
     *
     * @return Observable for player state changes
     */
    Observable<PlayerState> observeState();

    /**
     * Observe available subtitle track info's player provides for currently loaded stream
     * @return Observable for provided stream text/subtitle tracks
     */
    Observable<List<TrackModel>> observeTextTracks();

    /**
     * Observe available audio tracks player provides for currently loaded stream
     * @return Observable for provided stream audio tracks
     */
    Observable<List<TrackModel>> observeAudioTracks();


    /**
     * Toggle play / pause playback
     */
    void toggle();

    /**
     * Seek to position based of current position and user input (left, right keys)
     * @param keyCode use android native key codes
     */
    void seek(int keyCode);

    /**
     * Scrub provides method to seek player while in scrubbing mode that allows seeking forward and reverse temporarily.
     * When scrubbing mode is enabled leaving scrubbing mode should not affect in any way to player playback state.
     * Example if player is playing while user makes few scrubbing actions user will end up still playing after leaving scrubbing mode.
     *
     * @param keyCode allowed are left and right keys
     */
    void scrub(int keyCode);

    /**
     * Player currently is or is not in scrubbing mode
     * @return scrubbing state
     */
    boolean isScrubbing();
}
