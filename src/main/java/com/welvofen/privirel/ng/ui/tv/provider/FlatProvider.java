/*
 * Connects a FlatRecordingsManager's recording list to a row through ManagerProvider. The provider
 * becomes the manager's listener for the given folder, reads the manager's cached data for diffs,
 * and forwards update and paging requests. For managers in the scheduled state it also listens for
 * timer changes on the EventBus.
 */
package com.welvofen.privirel.ng.ui.tv.provider;

import androidx.leanback.widget.Presenter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.ng.model.FlatRecordingsManager;
import com.welvofen.privirel.ng.model.program.TimerChangedEvent;
import com.welvofen.privirel.ng.ui.tv.util.RecordingDiffCallback;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import privirel.ng.data.Folder;
import privirel.ng.data.rapi.Recording;

public class FlatProvider extends ManagerProvider<Recording> {
    private final FlatRecordingsManager manager;
    private final Presenter presenter;

    public FlatProvider(FlatRecordingsManager manager, RecyclerView.Adapter adapter,
            Folder folder) {
        // The presenter stays null here, same as the base default.
        this(manager, null, adapter, folder);
    }

    public FlatProvider(FlatRecordingsManager manager, Presenter presenter,
            RecyclerView.Adapter adapter, Folder folder) {
        super(adapter);

        this.presenter = presenter;

        this.manager = manager;
        // Must precede init, which reads the manager's cached data and triggers the first update.
        this.manager.setListener(this, folder);

        init();

        // close repeats this check to unregister, so the manager's state at close must match the
        // state at construction.
        if (manager.getState() == Recording.RecordingState.scheduled) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void update() {
        manager.update("");
    }

    @Override
    public List<Recording> getManagerRecordings() {
        return manager.getCachedData();
    }

    @Override
    public DiffUtil.Callback createDiffCallback(List<Recording> oldItems, List<Recording> items) {
        return new RecordingDiffCallback(oldItems, items);
    }

    @Override
    public void loadMore() {
        manager.loadMore("");
    }

    @Override
    public void close() {
        // Only detaches when still the listener, so a later provider that took over the same
        // manager keeps its registration.
        if (manager.getListener() == this) {
            manager.setListener(null, null);
        }
        if (manager.getState() == Recording.RecordingState.scheduled) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public Presenter getPresenter() {
        return presenter;
    }

    /**
     * Refresh manager data when a wildcard timer is added or removed.
     */
    @Subscribe
    public void onTimerChangedEvent(TimerChangedEvent event) {
        TimerChangedEvent.Action action = event.action;
        if (action == TimerChangedEvent.Action.WILDCARD_REMOVED
                || action == TimerChangedEvent.Action.WILDCARD_ADDED) {
            // Other timer actions are ignored.
            manager.update("");
        }
    }
}
