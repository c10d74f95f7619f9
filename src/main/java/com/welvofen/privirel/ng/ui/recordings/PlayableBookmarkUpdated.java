package com.welvofen.privirel.ng.ui.recordings;

import privirel.ng.data.Playable;

/**
 * EventBus event: the play position (bookmark) of this playable changed.
 */
public class PlayableBookmarkUpdated {
    public final Playable playable;

    public PlayableBookmarkUpdated(Playable playable) {
        this.playable = playable;
    }
}
