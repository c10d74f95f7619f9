/*
 * Feeds a row with unfinished watched playables of the chosen content types from
 * LatelyWatchedManager, using the diffing in ManagerProvider. Data arrives three ways: the fetch
 * in update, the manager's finished callbacks, and bookmark events on the EventBus, which trigger
 * a refetch. Each path replaces watchedPlayables and calls onDataUpdated to diff against the shown
 * list. close disposes pending fetches and removes both subscriptions.
 */
package com.welvofen.privirel.ng.ui.tv.provider;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.ng.model.LatelyWatchedManager;
import com.welvofen.privirel.ng.model.WatchedPlayable;
import com.welvofen.privirel.ng.model.WatchingTrackerInterface;
import com.welvofen.privirel.ng.ui.recordings.PlayableBookmarkUpdated;
import com.welvofen.privirel.ng.ui.tv.util.WatchedPlayableDiffCallback;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import privirel.ng.data.Folder;
import privirel.ng.data.Playable;

public class ContinueWatchingProvider extends ManagerProvider<WatchedPlayable>
        implements WatchingTrackerInterface.UpdateFinishedListener {
    final List<Playable.ContentType> contentTypes = new LinkedList<>();
    private final List<WatchedPlayable> watchedPlayables = new ArrayList<>();
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final Folder folder;

    public ContinueWatchingProvider(RecyclerView.Adapter adapter, Folder folder) {
        // Without explicit types only recordings are tracked.
        this(adapter, folder, Playable.ContentType.RECORDING);
    }

    public ContinueWatchingProvider(RecyclerView.Adapter adapter, Folder folder,
            Playable.ContentType... types) {
        super(adapter);

        this.folder = folder;
        // contentTypes must be filled before init, since init calls update, which queries by these
        // types; init runs here for that reason rather than in the base constructor.
        Collections.addAll(contentTypes, types);

        init();

        EventBus.getDefault().register(this);

        LatelyWatchedManager.getInstance().addListener(this, contentTypes);
    }

    @Override
    public void update() {
        // The result is handled on the main thread, so the list swap and adapter diff happen where
        // the adapter is used; errors are swallowed and leave the current list in place.
        disposables.add(LatelyWatchedManager.getInstance().getUnfinishedPlayables(contentTypes, false)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(data -> {
                    watchedPlayables.clear();
                    watchedPlayables.addAll(data);
                    onDataUpdated(folder);
                }, e -> {
                }));
    }

    @Override
    public List<WatchedPlayable> getManagerRecordings() {
        // Returns the live list; the base class copies it into its own list on each diff, so old
        // and new can still be compared.
        return watchedPlayables;
    }

    @Override
    public DiffUtil.Callback createDiffCallback(List<WatchedPlayable> oldItems,
            List<WatchedPlayable> items) {
        return new WatchedPlayableDiffCallback(oldItems, items);
    }

    @Override
    public void loadMore() {
        // No pagination support
    }

    @Override
    public void close() {
        disposables.dispose();
        EventBus.getDefault().unregister(this);
        LatelyWatchedManager.getInstance().removeListener(this);
    }

    @Subscribe
    public void onPlayableBookmarkUpdated(PlayableBookmarkUpdated event) {
        // Any bookmark change triggers a full refetch.
        update();
    }

    @Override
    public void removeRecordings(long[] removedRecordingsProgramIds) {
        // The removed ids are not checked; the current cached list is re-diffed without fetching.
        // The manager's own refresh on the removal then comes through finished.
        onDataUpdated(folder);
    }

    /**
     * Called when the LatelyWatchedManager has finished an update.
     *
     * @param result The updated the list of {@link WatchedPlayable}s.
     */
    @Override
    public void finished(List<WatchedPlayable> result) {
        // Same replace-then-diff sequence as update, but with data the manager already fetched.
        watchedPlayables.clear();
        watchedPlayables.addAll(result);
        onDataUpdated(folder);
    }
}
