/*
 * Keeps EPG program data per channel, loads the missing parts from the schedule API, attaches
 * recordings and pushes the result to listeners. A requested range is cut into 48-hour GMT blocks.
 * For each channel, a block is either already held by that channel's list or fetched for the
 * channel's group of up to four visible channels. pendingRequests stops the same group and block
 * from being asked for twice. When every request in a batch has answered, successfully or not, the
 * programs are stored per channel and recordings for the covered range come from
 * EPGRecordingsStore. A single worker thread links recordings to programs, and the handler
 * delivers each channel's array to the listeners.
 */
package com.welvofen.privirel.ng.model;

import android.os.Handler;

import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import privirel.model.Utility;
import privirel.ng.data.Channel;
import privirel.ng.data.Program;
import privirel.ng.data.RestProgram;
import privirel.ng.data.TimeRange;
import privirel.ng.data.rapi.Recording;
import privirel.ng.restapi.EpgApiImpl;

public class EPGDataManager {
    private static final String TAG = EPGDataManager.class.getSimpleName();

    /**
     * Listeners are iterated on the handler's thread when data changes; addRecording only triggers
     * a reload when at least one is registered.
     */
    final Set<EPGDataListener> listeners = new HashSet<>();
    /**
     * Created by the no-argument constructor, so it posts to the Looper of the thread that built
     * this manager, and listener callbacks run there.
     */
    final Handler handler;
    /**
     * Holds the last channels passed to setActiveChannelTimeRange; refreshData and addRecording
     * replay them, and getData does nothing while they are still null.
     */
    private int[] activeChannelIds;
    private TimeRange activeTimeRange;
    private EpgApiImpl rapi = PrivirelApplication.getInstance().getEpgImpl();
    /**
     * Has one thread, so recordings are applied to programs in submission order; once stop shuts
     * it down, later recording answers are dropped.
     */
    final ExecutorService executorService = Executors.newFixedThreadPool(1);
    private EPGRecordingsStore recordingStore = new EPGRecordingsStore();
    /**
     * Holds one list per channel ID, created on demand by getProgramList and searched linearly.
     */
    private List<ChannelProgramList> programLists = new ArrayList<>();
    /**
     * Holds the group-and-block requests in flight; an entry blocks identical requests until its
     * answer arrives or the cache is cleared.
     */
    private List<PendingEPGDataRequest> pendingRequests = new ArrayList<>();
    /**
     * Holds the schedule request subscriptions so that clearRecordingsCache can cancel them and
     * stop can end them for good.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * The listener replaces this list once the channel list becomes available;
     * getChannelGroupForChannelId copes with it being null.
     */
    private List<Channel> allVisibleChannels = PrivirelApplication.getInstance().getChannelManager().getChannels(new ChannelManager.ChannelListListener() {
        @Override
        public void onChannelListAvailable() {
            allVisibleChannels = PrivirelApplication.getInstance().getChannelManager().getChannels(null/*no listener required*/, 4 /*only get visible channels*/);
        }

        @Override
        public void onChannelListError() {
        }
    }, 4 /*only get visible channels*/);

    public EPGDataManager() {
        this.handler = new Handler();
    }

    public void stop() {
        // Cancel any pending Rx callbacks
        disposables.dispose();
        // After dispose, any subscription added later is disposed at once. The shut-down executor
        // also makes getRecordingsForPrograms drop incoming recordings, so the manager is not
        // reused after this call.
        executorService.shutdown();
    }

    public void addListener(final EPGDataListener listener) {
        listeners.add(listener);
    }
    public void removeListener(final EPGDataListener listener) {
        listeners.remove(listener);
    }

    public void clearCache() {
        // Dropping the program lists means every block is fetched again on the next getData.
        programLists.clear();
        pendingRequests.clear();
        clearRecordingsCache();
    }

    public void clearRecordingsCache() {
        recordingStore.clearCache();
        // Unlike dispose, clear cancels the in-flight schedule requests but keeps the container
        // usable for new ones.
        disposables.clear();
        // Cancelled requests will never complete, so their blocks must be requestable again.
        pendingRequests.clear();
    }

    public void refreshData() {
        // Clear the recordings cache and request data again
        clearRecordingsCache();
        // Replays the last active channels and range; if none were set yet, getData does nothing.
        setActiveChannelTimeRange(activeChannelIds, activeTimeRange);
    }

    public void setActiveChannelTimeRange(final int[] channelIds, final TimeRange timeRange) {
        activeChannelIds = channelIds;
        activeTimeRange = timeRange;

        getData(channelIds, timeRange);
    }

    public void getData(final int[] activeChannelIds, final TimeRange activeTimeRange) {
        // Null or empty channel IDs, or a null range, make the call a no-op with no listener
        // callback.
        if (activeChannelIds != null && activeChannelIds.length != 0 && activeTimeRange != null) {
            // Split requested time range into 48-hour blocks
            final List<TimeRange> timeRanges = splitTimeRangeToBlocks(activeTimeRange);
            // Collects the cached programs of the active channels, and later those of other
            // channels in fetched groups; this set is what gets handed on to the recording lookup.
            final HashSet<Program> requestedPrograms = new HashSet<>();

            final List<PendingEPGDataRequest> pendingRequestsToMake = new ArrayList<>();

            for (int channelId : activeChannelIds) {
                final ChannelProgramList programList = getProgramList(channelId);
                for (TimeRange timeRange : timeRanges) {
                    final Program[] programsForTimeRange = programList.getProgramsForTimeRange(timeRange);
                    if (programsForTimeRange == null) {
                        // Need to make a request for data!
                        final PendingEPGDataRequest pendingRequest = new PendingEPGDataRequest(getChannelGroupForChannelId(channelId), timeRange);
                        // A request equal to one already pending is skipped, so the same group and
                        // block are not fetched twice while the first answer is outstanding.
                        if (!pendingRequestExists(pendingRequest)) {
                            pendingRequests.add(pendingRequest);
                            pendingRequestsToMake.add(pendingRequest);
                        }
                    } else {
                        // Add programs to requested set
                        Collections.addAll(requestedPrograms, programsForTimeRange);
                    }
                }
            }

            // Time range covering all blocks, used for the recordings
            TimeRange recordingsTimeRange = new TimeRange(timeRanges.get(0).getBegin(), timeRanges.get(timeRanges.size()-1).getEnd());

            // splitTimeRangeToBlocks always returns at least one block, so the recordings range
            // above has a first and a last element. When there are requests to make, recordings
            // wait until all of them answer. Otherwise they are fetched right away from the cached
            // programs, but only if there are any.
            if (pendingRequestsToMake.size() > 0) {
                // Requests cover whole channel groups, so they may include channels outside the active range.
                // Add the cached program data of those channels to the requested programs.
                for (final PendingEPGDataRequest pdr : pendingRequestsToMake) {
                    final int[] channelIds = pdr.getChannelIds();
                    for (int channelId : channelIds) {
                        boolean shouldContinue = false;
                        for (int id : activeChannelIds) {
                            if (channelId == id) {
                                // Already handled as part of the active range
                                shouldContinue = true;
                                break;
                            }
                        }
                        if (shouldContinue) {
                            continue;
                        }

                        // This channel is not a part of the active range
                        ChannelProgramList programListForChannelId = getProgramList(channelId);
                        for (TimeRange timeRange : timeRanges) {
                            Program[] programs = programListForChannelId.getProgramsForTimeRange(timeRange);
                            if (programs != null) {
                                Collections.addAll(requestedPrograms, programs);
                            }
                        }

                    }
                }

                makeRequests(pendingRequestsToMake, requestedPrograms, activeChannelIds, recordingsTimeRange);
            } else {
                if (!requestedPrograms.isEmpty()) {
                    getRecordingsForPrograms(
                            activeChannelIds,
                            requestedPrograms.toArray(new Program[requestedPrograms.size()]),
                            recordingsTimeRange);
                }
            }
        }
    }

    /**
     * Does a linear scan that relies on PendingEPGDataRequest.equals to match group and time
     * range.
     */
    private boolean pendingRequestExists(PendingEPGDataRequest request) {
        for (final PendingEPGDataRequest pendingRequest : pendingRequests) {
            if (pendingRequest.equals(request)) {
                return true;
            }
        }


        return false;
    }

    private void makeRequests(final List<PendingEPGDataRequest> pendingRequests,
                              final HashSet<Program> requestedPrograms, final int[] activeChannelIds, final TimeRange recordingsTimeRange) {
        // Counts answers, whether data or error, so that the last one to arrive can finish the
        // batch.
        final AtomicInteger remainingRequestCount = new AtomicInteger(0);

        // Create a list of channels we will eventually have data for
        final List<Integer> resultingChannelIds = new ArrayList<>();
        // The result list starts with the active channels and then gains every channel of each
        // requested group, in order and without duplicates; each of these channels gets its
        // program list updated at the end.
        for (int id : activeChannelIds) {
            if (!resultingChannelIds.contains(id)) {
                resultingChannelIds.add(id);
            }
        }
        for (final PendingEPGDataRequest request : pendingRequests) {
            final int[] channelIds = request.getChannelIds();
            for (int id : channelIds) {
                if (!resultingChannelIds.contains(id)) {
                    resultingChannelIds.add(id);
                }
            }

            Utility.Log.d(TAG, "setActiveChannelTimeRange: making new request for program data");
            disposables.add(rapi.getScheduleForChannels(channelIds,
                                        request.getTimeRange(),
                                        false,
                                        "id,name,startTimeUTC,endTimeUTC,genres,showtype,shortDescription,images,series") // Fields
            .subscribe(result -> {
                // The count is compared with the size of the parameter list, which shadows the
                // field and holds only this batch. For example, with three requests, the answer
                // that brings the count to 3 finishes the batch.
                int remaining = remainingRequestCount.incrementAndGet();

                // Add all programs received here
                Collections.addAll(requestedPrograms, result.toArray(new Program[result.size()]));

                // Removing the request from the field lets this group and block be requested again
                // later.
                this.pendingRequests.remove(request);
                // All requests have completed
                if (remaining == pendingRequests.size()) {
                    Program[] programs = requestedPrograms.toArray(new Program[requestedPrograms.size()]);

                    // Create new array
                    final int[] resultingChannelIdsArray = new int[resultingChannelIds.size()];
                    for (int i = 0; i < resultingChannelIds.size(); ++i) {
                        resultingChannelIdsArray[i] = resultingChannelIds.get(i);
                    }

                    getRecordingsForPrograms(resultingChannelIdsArray, programs, recordingsTimeRange);
                }
            }, error -> {
                // A failed request counts as answered too, so one error does not stop the other
                // requests' programs and the cached ones from reaching the listeners.
                int remaining = remainingRequestCount.incrementAndGet();
                this.pendingRequests.remove(request);
                // All requests have completed
                if (remaining == pendingRequests.size()) {
                    Program[] programs = requestedPrograms.toArray(new Program[requestedPrograms.size()]);
                    // Create new array
                    final int[] resultingChannelIdsArray = new int[resultingChannelIds.size()];
                    for (int i = 0; i < resultingChannelIds.size(); ++i) {
                        resultingChannelIdsArray[i] = resultingChannelIds.get(i);
                    }

                    getRecordingsForPrograms(resultingChannelIdsArray, programs, recordingsTimeRange);
                }
            }));
        }
    }

    /**
     * Visible channels are grouped in fours by position. For example, with 10 visible channels and
     * the requested one at index 9, firstChannelPos is 8 and the group holds the two IDs at
     * indexes 8 and 9. A channel that is not in the list, or a null list, gives a group holding
     * only that channel.
     */
    private int[] getChannelGroupForChannelId(final int requestedChannelId) {

        if (allVisibleChannels != null) {
            for (int i = 0; i < allVisibleChannels.size(); i++) {
                final Channel channel = allVisibleChannels.get(i);
                if (channel.getChannelId() == requestedChannelId) {
                    // Build the group of up to four channels this channel belongs to
                    int firstChannelPos = (i/4)*4;

                    final int[] channelIds = new int[Math.min(4, allVisibleChannels.size()-firstChannelPos)];
                    for (int k = 0, j = firstChannelPos; j < allVisibleChannels.size() && j < firstChannelPos+4; j++, k++) {
                        // Build list of requested channel IDs
                        channelIds[k] = allVisibleChannels.get(j).getChannelId();
                    }

                    return channelIds;
                }
            }
        }

        return new int[]{requestedChannelId};
    }

    /**
     * Blocks are aligned to GMT midnight of the begin date, and each spans 48 hours. The do-while
     * always yields one block and keeps adding blocks while the last end is before the range end.
     * For example, a range from 14:00 on day 1 to 10:00 on day 3 (GMT) gives two blocks: day 1
     * 00:00 to day 3 00:00, and day 3 00:00 to day 5 00:00.
     */
    private List<TimeRange> splitTimeRangeToBlocks(TimeRange timeRange) {
        final Date beginDate = timeRange.getBegin();
        final Date endDate = timeRange.getEnd();
        final List<TimeRange> timeRanges = new ArrayList<>();
        final Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        Date timeRangeBeginDate;
        Date timeRangeEndDate;
        // The calendar is in GMT, so a block starts at GMT midnight of the GMT date of the begin.
        calendar.setTime(beginDate);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Split query to 48-hour blocks starting at midnight so that only the needed data is fetched
        do {
            timeRangeBeginDate = calendar.getTime();
            calendar.add(Calendar.HOUR, 48);
            timeRangeEndDate = calendar.getTime();
            timeRanges.add(new TimeRange(timeRangeBeginDate, timeRangeEndDate));
        } while (timeRangeEndDate.before(endDate));

        return timeRanges;
    }

    private void getRecordingsForPrograms(final int[] channelIdsToGetDataFor, final Program[] programs, final TimeRange timeRange) {
        // Each channel's list receives the full program array together with the range, and
        // ChannelProgramList decides what it keeps. The array read back for the range is what gets
        // recordings and is sent to listeners.
        for (int i = 0; i < channelIdsToGetDataFor.length; i++) {
            ChannelProgramList channelProgramListToUpdate = getProgramList(channelIdsToGetDataFor[i]);
            channelProgramListToUpdate.updatePrograms(programs, timeRange);
            getRecordingsForPrograms(channelProgramListToUpdate.getChannelId(),
                    channelProgramListToUpdate.getProgramsForTimeRange(timeRange),
                    timeRange);
        }
    }

    /**
     * The store may answer from its cache or after a network call. The programs are linked on the
     * worker thread, and listeners are then notified on the handler's thread.
     */
    private void getRecordingsForPrograms(final int channelId, final Program[] programs, final TimeRange timeRange) {
        recordingStore.getRecordings(timeRange, new EPGRecordingsStore.EPGRecordingsStoreListener() {
            @Override
            public void onRecordingsReceived(final Map<Long/*program ID*/,Recording> recordingMap) {
                // After stop, the executor would reject the task, so the answer is dropped
                // instead.
                if (executorService.isShutdown()) {
                    return;
                }
                executorService.submit(new Runnable() {
                    @Override
                    public void run() {

                        // A null map, which the store gives for basic users or when the recordings
                        // call fails, leaves the programs' recordings unchanged, yet listeners are
                        // still notified.
                        if (recordingMap != null) {
                            // Associate each Program with the Recording that has its program ID
                            for (int i = 0; i < programs.length; i++) {
                                // Every program is expected to be a RestProgram, and any other
                                // type throws ClassCastException here. A program with no matching
                                // entry gets a null recording.
                                RestProgram program = (RestProgram) programs[i];
                                program.setRecording(recordingMap.get(program.getProgramId()));
                            }
                        }

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                for (final EPGDataListener listener : listeners) {
                                    listener.onChannelDataChanged(channelId, programs);
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * A miss creates and stores an empty list, so repeated calls for the same ID return the same
     * object.
     */
    private ChannelProgramList getProgramList(final int channelId) {
        // See if we find this particular List from our list of lists

        for (final ChannelProgramList list : programLists) {
            if (channelId == list.getChannelId()) {
                return list;
            }
        }

        // Nothing found. Create a new one
        ChannelProgramList list = new ChannelProgramList(channelId);
        programLists.add(list);

        return list;
    }

    /**
     * The new recording goes into the store's map, and then the active range is reloaded so
     * listeners see it; with no listeners, only the store changes.
     */
    public void addRecording(final Recording recording) {
        if (recordingStore != null) {
            recordingStore.addRecordingToStore(recording);

            if (!listeners.isEmpty()) {
                getData(activeChannelIds, activeTimeRange);
            }
        }
    }

    /**
     * Called on the handler's thread once for each channel whose programs and recordings have been
     * refreshed.
     */
    public interface EPGDataListener {
        void onChannelDataChanged(final int channelId, final Program[] programs);
    }
}
