/*
 * Pages through finished recordings of one show type from the REST API, newest start time first,
 * for the paging logic inherited from FlatRecordingsManager.
 */
package com.welvofen.privirel.ng.model;

import com.welvofen.privirel.ui.PrivirelApplication;

import privirel.ng.data.Folder;
import privirel.ng.data.ShowType;
import privirel.ng.data.rapi.Recording;
import privirel.ng.restapi.RestAPI;

public class RecordingsOfTypeManager extends FlatRecordingsManager {

    private ShowType type;

    public RecordingsOfTypeManager(ShowType type) {
        // The recording state is fixed to finished for every instance.
        super(Recording.RecordingState.finished);
        this.type = type;
    }

    @Override
    protected void loadData(int nextPageNumber, int numRowsPerPage, String options,
                            AbstractPagedDataManager<Recording, Folder>.ResponseListener listener) {
        // Options and page numbers pass straight through, and the result list is converted to an
        // array because ResponseListener takes one.
        PrivirelApplication.getInstance().getRestAPI().getRecordingsOfType(type, options, nextPageNumber, numRowsPerPage,
                RestAPI.RecordingsSortBy.StartTime, RestAPI.SortOrder.Descending, true)
                .map(c -> c.toArray(new Recording[c.size()]))
                .subscribe(listener);
    }

}
