/*
 * Pages through recordings that are about to expire: loadData asks the REST API for one page,
 * turns the returned list into an array and hands it to the listener. The superclass is set up
 * with the finished state.
 */
package com.welvofen.privirel.ng.model;

import com.welvofen.privirel.ui.PrivirelApplication;

import privirel.ng.data.Folder;
import privirel.ng.data.rapi.Recording;

public class ExpiringRecordingsManager extends FlatRecordingsManager {
    public ExpiringRecordingsManager() {
        super(Recording.RecordingState.finished);
    }

    @Override
    protected void loadData(int pageNo, int pageSize, String filter,
            AbstractPagedDataManager<Recording, Folder>.ResponseListener listener) {
        PrivirelApplication.getInstance().getRestAPI().getExpiringRecordings(pageNo, pageSize)
                .map(recordingList -> recordingList.toArray(new Recording[recordingList.size()]))
                .subscribe(listener);
    }
}
