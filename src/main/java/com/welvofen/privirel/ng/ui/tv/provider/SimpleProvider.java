/*
 * Adapts a SimpleRecordingsManager to the shared ManagerProvider base for one folder, diffing
 * recordings with RecordingDiffCallback. The provider registers as the manager's listener before
 * init runs. Each change notice is passed to onDataUpdated with the folder, and close removes the
 * listener.
 */
package com.welvofen.privirel.ng.ui.tv.provider;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.ng.model.SimpleRecordingsManager;
import com.welvofen.privirel.ng.ui.tv.util.RecordingDiffCallback;

import java.util.List;

import privirel.ng.data.Folder;
import privirel.ng.data.rapi.Recording;

public class SimpleProvider extends ManagerProvider<Recording> implements SimpleRecordingsManager.SimpleRecordingsListener {
    private final SimpleRecordingsManager manager;
    private final Folder folder;

    public SimpleProvider(SimpleRecordingsManager manager, RecyclerView.Adapter adapter, Folder folder) {
        super(adapter);

        this.manager = manager;
        this.folder = folder;
        manager.addListener(this);
        init();
    }

    @Override
    public void update() {
        manager.update();
    }

    @Override
    public List<Recording> getManagerRecordings() {
        return manager.getRecordings();
    }

    @Override
    public DiffUtil.Callback createDiffCallback(List<Recording> oldList, List<Recording> newList) {
        return new RecordingDiffCallback(oldList, newList);
    }

    @Override
    public void close() {
        manager.removeListener(this);
    }

    @Override
    public void onSimpleRecordingsChanged(String tag, List<Recording> items) {
        // The tag and the list passed in are not used here; only this provider's folder is handed
        // on.
        onDataUpdated(folder);
    }

    /**
     * Requests for more data do nothing here; only update asks the manager for new recordings.
     */
    @Override
    public void loadMore() {
        // NOP
    }
}
