/*
 * Base class for rows backed by a manager. It keeps its own copy of the shown items. Whenever a
 * manager signals a change, it asks the subclass for the current list, diffs old against new and
 * sends the result to the adapter. Subclasses supply the data, the fetching and the diff callback,
 * and must call init once their own fields are set. Reading items near the end of the list asks
 * the subclass for more.
 */
package com.welvofen.privirel.ng.ui.tv.provider;

import androidx.leanback.widget.Presenter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.ng.model.AbstractPagedDataManager;
import com.welvofen.privirel.ng.ui.tv.adapters.TvPresenterAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import privirel.model.Utility;
import privirel.ng.data.DataTools;
import privirel.ng.data.Folder;
import privirel.ng.data.rapi.Recording;

public abstract class ManagerProvider<T> implements TvPresenterAdapter.Provider,
        AbstractPagedDataManager.DataChangedListener<Folder, Recording> {
    private final RecyclerView.Adapter adapter;
    /**
     * Snapshot of what the adapter currently shows; only init and dispatchUpdates change it.
     */
    private final List<T> recordings = new ArrayList<>();

    public ManagerProvider(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Copies the subclass's cached items without notifying the adapter, then requests fresh data.
     */
    public final void init() {
        List<T> initial = getManagerRecordings();
        if (initial != null) {
            recordings.addAll(initial);
        }

        update();
    }

    abstract public void update();

    abstract public void loadMore();

    abstract public List<T> getManagerRecordings();

    abstract public DiffUtil.Callback createDiffCallback(List<T> oldItems, List<T> items);

    @Override
    public void onDataUpdated(Folder id) {
        dispatchUpdates();
    }

    @Override
    public void onDataAdded(Folder id, List<Recording> addedData) {
        // The added items are not used; the whole list is re-read and diffed.
        dispatchUpdates();
    }

    @Override
    public void onNoMoreData(Folder id) {
        // Ignore
    }

    private void dispatchUpdates() {
        List<T> current = getManagerRecordings();
        if (current == null) {
            current = Collections.emptyList();
        }

        // detectMoves is on, so reordered items become moves instead of removals and insertions.
        DiffUtil.DiffResult res = DiffUtil.calculateDiff(
                createDiffCallback(recordings, current), true);

        // Update list and dispatch diff
        recordings.clear();
        recordings.addAll(current);

        res.dispatchUpdatesTo(adapter);
    }

    @Override
    public Object get(int position) {
        // Example: with 40 items, reading positions 26 to 39 calls loadMore; with fewer than 15
        // items every read does.
        if (position > (recordings.size() - 15)) {
            loadMore();
        }

        return recordings.get(position);
    }

    @Override
    public Presenter getPresenter() {
        return null;
    }

    @Override
    public int size() {
        return recordings.size();
    }

    @Override
    public void removeRecordings(long[] removedRecordingsProgramIds) {
        // Check that at least some of the removed recordings affect our data
        boolean needUpdate = !Utility.isEmpty(recordings) && recordings.get(0) instanceof Recording;
        if (needUpdate) {
            needUpdate = false;
            for (long id : removedRecordingsProgramIds) {
                // One matching id is enough to refetch through update.
                if (DataTools.getRecordingIndexById(id, (List<Recording>) recordings) > -1) {
                    needUpdate = true;
                    break;
                }
            }
        }

        if (needUpdate) {
            update();
        }
    }

    @Override
    public int getItemViewType() {
        return 0;
    }
}
