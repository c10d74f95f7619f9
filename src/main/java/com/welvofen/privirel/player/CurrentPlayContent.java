/*
 * Holds the playlist the player works through and a cursor into it, and publishes each item that
 * nextPlaylistItem moves to on a BehaviorSubject, which replays the latest item to late
 * subscribers. Past the last item, nextPlaylistItem either fetches the following episode of a
 * Watchable and appends it, or clears the playlist. Once cleared, getCurrentPlayable returns null
 * and isEndOfPlaylist reports true.
 */
package com.welvofen.privirel.player;

import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.Subject;

import java.util.Collections;
import java.util.Optional;

import privirel.ng.data.Playable;
import privirel.ng.mediamorph.data.Watchable;

public class CurrentPlayContent {

    private Playlist playlist;
    private int currentIndex;

    private long disconnectedPosition = 0;

    private Subject<Playable> playableSubject;

    public CurrentPlayContent(Playlist playlist) {
        playableSubject = BehaviorSubject.create();
        this.playlist = playlist;
        currentIndex = 0;
    }

    public Playable getCurrentPlayable() {
        return playlist != null && currentIndex < playlist.getCount() ? playlist.getItem(currentIndex) : null;
    }

    public boolean isEndOfPlaylist() {
        // Because && binds tighter than ||, this is true when there is no playlist, or when the
        // cursor sits on the last item and that item has no next episode.
        return playlist == null || currentIndex >= playlist.getCount() - 1 && !playlist.getItem(currentIndex).hasNextEpisode();
    }

    public Single<Optional<Playable>> nextPlaylistItem() {
        if (playlist != null && currentIndex < playlist.getCount() - 1) {
            currentIndex++;
            Playable playable = getCurrentPlayable();
            if (playable != null) {
                playableSubject.onNext(playable);
            }
            return Single.just(Optional.ofNullable(playable));
        } else {
            Playable playable = getCurrentPlayable();
            disconnectedPosition = 0;
            // The fetch is lazy: the append, cursor advance and emission in doOnSuccess happen
            // only after the caller subscribes and the request succeeds.
            if (playable instanceof Watchable && playable.hasNextEpisode()) {
                return PrivirelApplication.getInstance().getWatchableApi()
                        .getWatchable(((Watchable) playable).getNextEpisode().getHref())
                        .doOnSuccess(watchable -> {
                            if (playlist == null) {
                                playlist = new Playlist(Collections.singletonList(watchable));
                            } else {
                                playlist.appendItem(watchable);
                            }
                            currentIndex++;
                            playableSubject.onNext(watchable);
                        }).map(Optional::ofNullable);
            } else {
                currentIndex = 0;
                playlist = null;
                return Single.just(Optional.empty());
            }

        }
    }
}
