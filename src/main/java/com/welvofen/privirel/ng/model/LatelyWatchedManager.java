/*
 * Builds the list of partly watched items from two sources, continue-watching recordings and video
 * watchables, attaches stored play positions to each, and caches the merged list.
 * getUnfinishedPlayables fetches both sources in parallel and looks up play positions for each
 * batch of ids. It then merges the results and sorts them newest first. On the main thread it
 * replaces the cache, records the update time, filters by content type and notifies every
 * registered listener using that listener's own filter. Until setLatelyWatchedContent is called,
 * every call answers from the cache. The singleton registers with EventBus when created and
 * refetches when recordings are removed.
 */
package com.welvofen.privirel.ng.model;

import android.content.Context;
import android.util.Pair;

import com.welvofen.privirel.ng.ui.recordings.PlayableBookmarkUpdated;
import com.welvofen.privirel.ng.ui.recordings.RecordingNotFoundForProgramActionEvent;
import com.welvofen.privirel.ng.ui.recordings.RecordingsRemovedActionEvent;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import privirel.ng.data.Playable;
import privirel.ng.data.rapi.Recording;
import privirel.ng.hal.AsyncResource;
import privirel.ng.mediamorph.data.Content;
import privirel.ng.mediamorph.data.PlayPosition;
import privirel.ng.mediamorph.data.Watchable;

/**
 * Class process requests for lately unfinished watched playables from both video and privirel
 * recordings and returns sorted combined result which also is cached if needed.
 */

public class LatelyWatchedManager {

    /**
     * The instance is created on the first getInstance() call. uninit() unregisters it from
     * EventBus and drops it, so the next getInstance() makes a new one.
     */
    private static LatelyWatchedManager instance = null;
    /**
     * Maps each listener to the content-type filter applied to the list it receives after a fetch.
     * Adding the same listener again replaces its filter.
     */
    private Map<WatchingTrackerInterface.UpdateFinishedListener, List<Playable.ContentType>> listeners = new HashMap<>();
    /**
     * Holds the last merged list, newest first and unfiltered. It is cleared on failure and by
     * uninit.
     */
    private final List<WatchedPlayable> watchedPlayables = new ArrayList<>();
    /**
     * Holds the wall-clock time of the last successful fetch. The value -1 means none, so the
     * first call with a video source set always fetches.
     */
    private long lastUpdated = -1;

    /**
     * Source of video watchables. While it is null, getUnfinishedPlayables never makes a request.
     */
    private AsyncResource<Content> latelyWatchedContent;

    private LatelyWatchedManager() {
        EventBus.getDefault().register(this);
    }

    public static LatelyWatchedManager getInstance() {
        if (instance == null) {
            instance = new LatelyWatchedManager();
        }
        return instance;
    }

    public void uninit() {
        watchedPlayables.clear();
        lastUpdated = -1;
        EventBus.getDefault().unregister(this);
        instance = null;
    }

    public void addListener(WatchingTrackerInterface.UpdateFinishedListener listener, List<Playable.ContentType> filterTypes) {
        listeners.put(listener, filterTypes);
    }

    public void removeListener(WatchingTrackerInterface.UpdateFinishedListener listener) {
        listeners.remove(listener);
    }

    public void setLatelyWatchedContent(AsyncResource<Content> latelyWatchedContent) {
        this.latelyWatchedContent = latelyWatchedContent;
    }

    /**
     * Requests and returns combined results for playables with created stop positions from both
     * video and privirel recordings.
     *
     * @param contentTypes a list of tracker items contents which will be contained in result
     * @param forceUpdate ignores response in memory if true and tries to fetches new data
     * @return Single which holds information that triggers when result is ready or overwrites
     * memory.
     */
    public Single<List<WatchedPlayable>> getUnfinishedPlayables(List<Playable.ContentType> contentTypes, boolean forceUpdate) {
        // cached data is reused for five minutes
        if (latelyWatchedContent != null
                && (System.currentTimeMillis() >= lastUpdated + 300000L
                    || watchedPlayables.isEmpty() || forceUpdate)) {
            // A failed recordings request yields an empty list, and so does any later failure in
            // this chain, so one source failing never stops the other.
            final Single<List<WatchedPlayable>> contItems = PrivirelApplication.getInstance().getRestAPI()
                .getContinueWatching(0, 10)
                .onErrorReturnItem(new ArrayList<>())
                .map(recording -> {
                    // Collects the ids in recording order and pairs them with the recordings, so
                    // the play-position map can be matched back to the same items.
                    List<String> recIds = new ArrayList<>();
                    for(Recording rec : recording) {
                        recIds.add(rec.getId());
                    }
                    return Pair.create(recording, recIds);
                })
                .flatMap(data -> PrivirelApplication.getInstance().getUserPrefsApi()
                    .getPlaypositions(data.second, "privirel-program")
                    .toMap(PlayPosition::getId)
                    .map(map -> createWatchedPlayableList(map, data.first))
                )
                .onErrorReturnItem(new ArrayList<WatchedPlayable>());

            // The video chain mirrors the recordings chain but uses the other play-position
            // namespace, and its errors also collapse to an empty list.
            final Single<List<WatchedPlayable>> videoItems = latelyWatchedContent.forceRefresh()
                .flatMap(Content::getWatchables)
                .map(watchable -> {
                    List<String> dataIds = new ArrayList<>();
                    for(Watchable data : watchable) {
                        dataIds.add(data.getId());
                    }
                    return Pair.create(watchable, dataIds);
                })
                .flatMap(data -> PrivirelApplication.getInstance().getUserPrefsApi()
                    .getPlaypositions(data.second, "privirel-vod")
                    .toMap(PlayPosition::getId)
                    .map(map -> createWatchedPlayableList(map, data.first))
                )
                .onErrorReturnItem(new ArrayList<WatchedPlayable>());

            // zip waits for both sources. The comparator negates Long.compare so larger timestamps
            // come first: items stamped 200 and 100 end up in the order 200, 100.
            return Single.zip(contItems, videoItems,
                (a, b) -> {
                    ArrayList<WatchedPlayable> allPlayables = new ArrayList<>();
                    allPlayables.addAll(a);
                    allPlayables.addAll(b);
                    Collections.sort(allPlayables, (w1, w2)
                        -> -Long.compare(w1.getTimestamp(), w2.getTimestamp()));

                    return allPlayables;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .map(w -> {
                    // Runs after observeOn, so the cache and the timestamp are replaced on the
                    // main thread. The caller gets a filtered copy, not the cache itself.
                    watchedPlayables.clear();
                    watchedPlayables.addAll(w);
                    lastUpdated = System.currentTimeMillis();
                    return getFilteredPlayables(watchedPlayables, contentTypes);
                })
                .doOnError(e -> {
                    // On error the cache is emptied, and onErrorReturn below hands that same
                    // now-empty cache list to the caller.
                    watchedPlayables.clear();
                })
                .onErrorReturn(err -> {
                    return watchedPlayables;
                })
                .doAfterTerminate(() -> {
                    // Runs after both success and error, so each listener is notified either way,
                    // with its own filter applied to the cache.
                    for (Map.Entry<WatchingTrackerInterface.UpdateFinishedListener, List<Playable.ContentType>> listener : listeners.entrySet()) {
                        listener.getKey().finished(getFilteredPlayables(watchedPlayables, listener.getValue()));
                    }
                });
        }
        // Reached when the cache is fresh, non-empty and not forced, or when no video source is
        // set; the answer comes from memory without any request.
        return Single.just(getFilteredPlayables(watchedPlayables, contentTypes));
    }

    /**
     * Looks up the play position by content id. A position of 95400 ms becomes a stop position of
     * 95 seconds (integer division), and the position's update time becomes the item's sort
     * timestamp. Items with no stored position are still added.
     */
    private List<WatchedPlayable> createWatchedPlayableList(Map<String, PlayPosition> ppMap, List<? extends Playable> items) {
        List<WatchedPlayable> result = new ArrayList<>();
        for(Playable item : items) {
            WatchedPlayable watched = WatchedPlayable.from(item);
            PlayPosition position = ppMap.get(item.getContentId());
            if(position != null) {
                watched.setStopPosition(position.getPositionMs().intValue()/1000);
                watched.setTimestamp(position.getUpdated().getTime());
            }
            result.add(watched);
        }
        return result;
    }

    /**
     * With a null filter, every non-null item is returned, finished or not. Otherwise an item must
     * be unfinished and of a listed type. The && binds tighter than ||, so the null check alone
     * admits everything.
     */
    private List<WatchedPlayable> getFilteredPlayables(final List<WatchedPlayable> WatchedPlayables, final List<Playable.ContentType> filter) {
        ArrayList<WatchedPlayable> result = new ArrayList<>();

        for (WatchedPlayable wp : WatchedPlayables) {
            if (wp != null && (filter == null || wp.isUnfinished() && filter.contains(wp.getPlayable().getContentType()))) {
                result.add(wp);
            }
        }
        return result;

    }

    /**
     * Forces a refetch with no filter. On success, lastUpdated is set to 0 so the next ordinary
     * call fetches again, and a bookmark-updated event for the playable is posted. Errors are
     * dropped.
     */
    public void addWatched(Context context, Playable playable, long watchDuration, int startPosition, int runningTime) {
        getUnfinishedPlayables(null, true)
            .delaySubscription(0, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(items -> {
                lastUpdated = 0;
                EventBus.getDefault().post(new PlayableBookmarkUpdated(playable));
            }, err -> {

            });
    }

    @Subscribe
    public void onRecordingsRemovedActionEvent(RecordingsRemovedActionEvent recordingsRemovedActionEvent) {
        // Subscribing starts a forced refetch, which replaces the cache and notifies listeners;
        // the result itself is discarded.
        getUnfinishedPlayables(null, true).subscribe();
    }

    @Subscribe
    public void onRecordingNotFoundForProgramActionEvent(RecordingNotFoundForProgramActionEvent recordingNotFoundForProgramActionEvent) {
        throw new NullPointerException();
    }

}
