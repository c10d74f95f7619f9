package com.welvofen.privirel.player;

/**
 * The screen that hosts a player: asked to set the player up again, e.g. after a playback error that a new
 * start can mend.
 */
public interface PlayerInterface {
    void reinitialize();
}
