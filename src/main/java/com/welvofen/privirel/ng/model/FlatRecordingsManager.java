/*
 * Loads recordings of one state from the REST API, page by page, into a single flat list by
 * supplying the two hooks the paged base class declares. Each page request is built from the page
 * index, page size, search text and the manager's state. Scheduled recordings are always sorted by
 * start time, ascending; other states use the sort field and order currently held by the
 * recordings manager. The change check reports a change when list lengths differ or when any
 * position holds a recording that is not the same.
 */
package com.welvofen.privirel.ng.model;

import com.welvofen.privirel.ui.PrivirelApplication;

import java.util.List;

import privirel.ng.data.Folder;
import privirel.ng.data.rapi.Recording;
import privirel.ng.restapi.GetRecordingsParameters;
import privirel.ng.restapi.RestAPI;

/**
 * Data manager for all types program recordings.
 *
 * Flat view means that the recordings are shown in a single list.
 */

public class FlatRecordingsManager extends AbstractPagedDataManager<Recording, Folder> {

    /**
     * Set once in the constructor; it filters what the server returns and decides how the results
     * are sorted.
     */
    private Recording.RecordingState state;

    public FlatRecordingsManager (Recording.RecordingState state) {
        super(50);
        this.state = state;
    }

    public Recording.RecordingState getState () {
        return state;
    }


    @Override
    protected void loadData(int pageIndex, int pageSize, String searchString,
                             AbstractPagedDataManager<Recording, Folder>.ResponseListener responseListener) {
        final RestAPI rapi = PrivirelApplication.getInstance().getRestAPI();
        final RestAPI.RecordingsSortBy sortBy;
        final RestAPI.SortOrder sortOrder;

        // Scheduled recordings ignore the user's sort choice and always come soonest start first.
        if (state == Recording.RecordingState.scheduled) {
            sortBy = RestAPI.RecordingsSortBy.StartTime;
            sortOrder = RestAPI.SortOrder.Ascending;
        } else {
            RecordingsManager rm = PrivirelApplication.getInstance().getRecordingsManager();
            SortByManager<RestAPI.RecordingsSortBy> sortByManager = rm.getSortByManager();
            sortBy = sortByManager.getSortBy();
            sortOrder = sortByManager.getSortOrder();
        }
        GetRecordingsParameters param = new GetRecordingsParameters()
            .filter(searchString)
            .state(state)
            .pageOffset(pageIndex)
            .pageSize(pageSize)
            .sortBy(sortBy)
            .sortOrder(sortOrder)
            .includeMetadata(true);

        // The response list is converted to an array before the listener receives it.
        rapi.getRecordings(param)
            .map(s -> s.toArray(new Recording[s.size()]))
            .subscribe(responseListener);
    }

    @Override
    protected boolean hasDataChanged(List<Recording> existingData, List<Recording> newData) {
        // Order counts, so the same recordings in another order are a change: for [A,B] against
        // [B,A], the check returns true at index 0.
        int len = newData.size();
        if (len != existingData.size()) {
            return true;
        } else {
            for(int i = 0; i < len; i++) {
                if(!newData.get(i).isSame(existingData.get(i)))
                    return true;
            }
            return false;
        }
    }
}
