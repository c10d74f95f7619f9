package com.welvofen.privirel.ng.ui.tv.provider;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.ng.model.RecordingsManager;
import com.welvofen.privirel.ng.ui.tv.util.RecordingDiffCallback;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.core.Observable;

import java.util.List;

import privirel.ng.data.Folder;
import privirel.ng.data.rapi.Recording;

/**
 * Provider for recordings
 */
public class RecordingsProvider extends ManagerProvider<Recording> {
    private final RecordingsManager recordingsManager;
    private final Folder folder;

    public RecordingsProvider(RecyclerView.Adapter adapter, Folder folder) {
        super(adapter);

        this.folder = folder;
        this.recordingsManager = PrivirelApplication.getInstance().getRecordingsManager();
        // folder and recordingsManager are assigned before init(), since getManagerRecordings
        // reads both.
        init();
    }

    @Override
    public List<Recording> getManagerRecordings() {
        return recordingsManager.getRecordings(folder);
    }

    @Override
    public DiffUtil.Callback createDiffCallback(List<Recording> oldList, List<Recording> newList) {
        return new RecordingDiffCallback(oldList, newList);
    }

    /**
     * Called when provider is asked to update folder data
     */
    @Override
    public void update() {
        recordingsManager.updateRecordings(folder, this, "");
    }

    /**
     * Called when provider is asked to load more data
     */
    @Override
    public void loadMore() {
        recordingsManager.loadMoreRecordings(folder, "", this);
    }

    /**
     * Called when provider is done with this folder, and should not listen for updates anymore
     * Cleanup listeners for folder
     */
    @Override
    public void close() {
        recordingsManager.releaseCachedFolderListeners(this);
    }

    @Override
    public void removeRecordings(long[] removedRecordingsProgramIds) {
        RecordingsManager.CachedFolder cachedFolder = recordingsManager.getCachedFolder(folder);
        // If the folder has no cache, nothing is removed and no update is sent.
        if (cachedFolder == null) return;

        // Program ids of the cached recordings, so that only ids belonging to this folder are
        // removed. Ids that are not found are skipped.
        List<Long> recordingsList = Observable.fromIterable(cachedFolder.getCachedData())
                .map(Recording::getProgramId)
                .toList()
                .blockingGet();
        for (long id : removedRecordingsProgramIds) {
            if (recordingsList.contains(id)) recordingsManager.removeRecording(folder, id);
        }

        // If deleted recordings were part of this folder, it's count is also affected
        folder.setRecordingCount(cachedFolder.getFolder().getRecordingCount());
        // Sent even when none of the given ids were in this folder.
        onDataUpdated(folder);
    }
}
