package com.welvofen.privirel.ng.model;

import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.functions.Consumer;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import privirel.model.CredentialManager;
import privirel.model.Utility;
import privirel.ng.data.TimeRange;
import privirel.ng.data.rapi.Recording;
import privirel.ng.restapi.GetRecordingsParameters;
import privirel.ng.restapi.RestAPI;

/**
 * A single map keyed by program ID, covering a time range that only grows until clearCache. The
 * cache is reused for at most five minutes.
 */
public class EPGRecordingsStore {
    public static final String TAG = EPGRecordingsStore.class.getSimpleName();
    private Map<Long/*program ID*/, Recording> recordingMap;
    private TimeRange timeRange;
    private Date lastUpdated;
    private List<PendingEPGRecordingDataRequest> pendingRequests;
    public EPGRecordingsStore() {
        recordingMap = new HashMap<>();
        pendingRequests = new ArrayList<>();
    }

    /**
     * Get recordings in the time range onRecordingsReceived to the EPGRecordingsStoreListener parameter.
     * Recordings may be returned from cache if the data is sufficiently new and the time range is covered.
     */
    public void getRecordings(final TimeRange timeRange, final EPGRecordingsStoreListener listener) {
        getRecordings(timeRange, listener, false);
    }

    /**
     * Get recordings in the time range onRecordingsReceived to the EPGRecordingsStoreListener parameter.
     * Recordings may be returned from cache if the data is sufficiently new and the time range is covered.
     */
    public void getRecordings(final TimeRange timeRange, final EPGRecordingsStoreListener listener, boolean forceUpdate) {
        // Basic users get null right away, and no request is made.
        if( CredentialManager.getInstance( PrivirelApplication.getInstance() ).isBasicUser() ){
            listener.onRecordingsReceived(null);
            return;
        }

        // Cached data is used for at most five minutes
        if (this.timeRange != null && this.timeRange.covers(timeRange)
                && lastUpdated != null && System.currentTimeMillis()-lastUpdated.getTime() < 300000L
                && !forceUpdate) {
            // 300000 ms is five minutes. forceUpdate skips the cache even when it is fresh.
            Utility.Log.d(TAG, "getRecordings: returning recordings directly from cache");
            listener.onRecordingsReceived(recordingMap);
        } else {
            // A little heuristics to determine whether we should make a new request?
            boolean makeNewRequest = true;
            // An in-flight request covering this range will also answer this caller, so no second
            // call is made.
            if (pendingRequests.size() > 0) {
                for (final PendingEPGRecordingDataRequest pdr : pendingRequests) {
                    if (pdr.getTimeRange().covers(timeRange)) {
                        // We do not need to make a new request after all
                        makeNewRequest = false;
                        break;
                    }
                }
            }

            // Time range is now the last used time range + start & end at the extremes
            final TimeRange unifiedTimeRange = getExpandedTimeRange(this.timeRange, timeRange);
            final PendingEPGRecordingDataRequest recordingDataRequest = new PendingEPGRecordingDataRequest(listener, unifiedTimeRange);
            // Queued even when no call is made. Whichever later response covers it answers it.
            pendingRequests.add(recordingDataRequest);

            if (makeNewRequest) {
                Utility.Log.d(TAG, "getRecordings: making new request for recordings");

                RestAPI restAPI = PrivirelApplication.getInstance().getRestAPI();
                GetRecordingsParameters getRecordingsParameters = new GetRecordingsParameters()
                        .startsBefore(unifiedTimeRange.getEnd())
                        .endsAfter(unifiedTimeRange.getBegin())
                        .state(Recording.RecordingState.finished)
                        .pageOffset(0)
                        .pageSize(Integer.MAX_VALUE)
                        .sortBy(RestAPI.RecordingsSortBy.StartTime)
                        .includeMetadata(false)
                        .sortOrder(RestAPI.SortOrder.Ascending);

                // The query matches recordings that overlap the range: they start before its end
                // and end after its begin.
                Single<List<Recording>> recordingsSingle = restAPI.getRecordings(getRecordingsParameters);

                GetRecordingsParameters recordingsInPlanningParameters = new GetRecordingsParameters()
                        .startsBefore(unifiedTimeRange.getEnd())
                        .endsAfter(unifiedTimeRange.getBegin())
                        .state(Recording.RecordingState.scheduled)
                        .pageOffset(0)
                        .pageSize(Integer.MAX_VALUE)
                        .sortBy(RestAPI.RecordingsSortBy.StartTime)
                        .includeMetadata(false)
                        .sortOrder(RestAPI.SortOrder.Ascending);
                Single<List<Recording>> recordingsInPlanning = restAPI.getRecordings(recordingsInPlanningParameters);

                // Combine finished and scheduled recordings into one list
                Single<List<Recording>> recordings = Single.zip(recordingsSingle, recordingsInPlanning, (a, b) -> {
                    // Appends the scheduled recordings to the finished list, so for the same
                    // program ID the scheduled recording is stored last and wins.
                    a.addAll(b);
                    return a;
                });

                // If either call fails, zip fails as a whole. Queued requests covered by this
                // range are then answered with null and removed.
                recordings.subscribe(new Consumer<List<Recording>>() {
                    @Override
                    public void accept(List<Recording> recordings) {
                        // Existing entries are kept. Only entries with the same program ID are
                        // replaced.
                        for (final Recording recording : recordings) {

                            // Store all returned recordings
                            recordingMap.put(recording.getProgramId(), recording);
                        }

                        // Update timeRange & lastUpdated
                        EPGRecordingsStore.this.timeRange = unifiedTimeRange;
                        lastUpdated = new Date();

                        // Fulfill all PendingEPGRecordingDataRequests that can be fulfilled
                        Iterator<PendingEPGRecordingDataRequest> pendingRequestIterator = pendingRequests.iterator();
                        // Removing through the iterator avoids ConcurrentModificationException.
                        // Listeners receive the live map itself.
                        while (pendingRequestIterator.hasNext()) {
                            final PendingEPGRecordingDataRequest pendingRequest = pendingRequestIterator.next();
                            if (unifiedTimeRange.covers(pendingRequest.getTimeRange())) {
                                // It can be fulfilled with the unified time range

                                // Report back
                                pendingRequest.getListener().onRecordingsReceived(recordingMap);
                                pendingRequestIterator.remove();
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) {
                        // Answer the requests this call would have answered, with null
                        Iterator<PendingEPGRecordingDataRequest> pendingRequestIterator = pendingRequests.iterator();
                        while (pendingRequestIterator.hasNext()) {
                            final PendingEPGRecordingDataRequest pendingRequest = pendingRequestIterator.next();
                            if (unifiedTimeRange.covers(pendingRequest.getTimeRange())) {
                                pendingRequestIterator.remove();
                                pendingRequest.getListener().onRecordingsReceived(null);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * A null original returns newElement unchanged.
     */
    private TimeRange getExpandedTimeRange(final TimeRange original, final TimeRange newElement) {
        if (original == null) {
            return newElement;
        }

        // Get the newest and oldest date from original and new elements
        long beginDate = original.getBegin().before(newElement.getBegin()) ? original.getBegin().getTime() : newElement.getBegin().getTime();
        long endDate = original.getEnd().after(newElement.getEnd()) ? original.getEnd().getTime() : newElement.getEnd().getTime();

        // Return new
        return new TimeRange(new Date(beginDate), new Date(endDate));
    }

    /**
     * timeRange and lastUpdated stay unchanged, so cached answers include this recording right
     * away.
     */
    public void addRecordingToStore(final Recording recording) {
        recordingMap.put(recording.getProgramId(), recording);
    }

    /**
     * Queued requests are kept so that responses still in flight can answer them.
     */
    public void clearCache() {
        timeRange = null;
        lastUpdated = null;
        recordingMap.clear();
    }

    public interface EPGRecordingsStoreListener {
        void onRecordingsReceived(final Map<Long/*program ID*/,Recording> recordingMap);
    }
}
