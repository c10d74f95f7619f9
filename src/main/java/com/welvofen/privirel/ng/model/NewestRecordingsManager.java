/*
 * Fetches the newest finished recordings, sorted by start time with the latest first, and hands
 * them to the inherited onResponse() as an array. Basic users skip the request and receive an
 * empty array.
 */
package com.welvofen.privirel.ng.model;

import com.welvofen.privirel.ui.PrivirelApplication;

import privirel.model.CredentialManager;
import privirel.ng.data.rapi.Recording;
import privirel.ng.restapi.GetRecordingsParameters;
import privirel.ng.restapi.RestAPI;

/**
 * Updates the "newest" finished recordings.
 *
 * <p>"Newest" recordings are recordings sorted by start time, latest first.
 */
public class NewestRecordingsManager extends SimpleRecordingsManager {

    public NewestRecordingsManager() {
        super("NewestRecordings");
    }

    @Override
    public void update() {
        PrivirelApplication privirelApp = PrivirelApplication.getInstance();
        CredentialManager cm = CredentialManager.getInstance(privirelApp);
        // The basic-user branch bypasses shouldUpdate(), so it delivers an empty result on every
        // call.
        if (!cm.isBasicUser()) {
            if (shouldUpdate()) {
                // Requests a single page of 21 recordings at offset 0, with metadata. The returned
                // list is copied into an array sized to its length.
                privirelApp.getRestAPI()
                        .getRecordings(new GetRecordingsParameters()
                                .state(Recording.RecordingState.finished)
                                .pageOffset(0)
                                .pageSize(21)
                                .sortBy(RestAPI.RecordingsSortBy.StartTime)
                                .sortOrder(RestAPI.SortOrder.Descending)
                                .includeMetadata(true))
                        .map(x -> x.toArray(new Recording[x.size()]))
                        .subscribe((r, e) -> {
                            // r is null when the request fails; in that case the error e is
                            // dropped and onResponse is not called.
                            if (r != null) {
                                onResponse(r);
                            }
                        });
            }
        } else {
            onResponse(new Recording[0]);
        }
    }
}
