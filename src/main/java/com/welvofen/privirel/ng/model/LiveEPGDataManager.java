/*
 * Keeps a short window of live programme guide data for the channels the channel manager returns,
 * and passes it to registered listeners. A refresh stores the channel ids and computes a window
 * from the top of the current hour to the end of the hour three hours later. It then schedules the
 * next refresh and requests the schedule twice, once for images and once for text fields. The
 * images are merged into the text results by program id. Responses are grouped per channel into
 * ChannelProgramList objects that replace the previous ones before listeners are notified. A
 * Handler repeats the refresh every three hours, or after short growing delays when the channel
 * list fails, and only while listeners are registered.
 */
package com.welvofen.privirel.ng.model;

import android.os.Handler;

import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import privirel.model.Utility;
import privirel.ng.data.Channel;
import privirel.ng.data.Program;
import privirel.ng.data.RestProgram;
import privirel.ng.data.TimeRange;
import privirel.ng.restapi.EpgApiImpl;

/**
 * Passed to the channel manager's getChannels as the listener. Its callbacks start a refresh or an
 * error retry.
 */
public class LiveEPGDataManager implements ChannelManager.ChannelListListener {

    public static final String TAG = "LiveEPGDataManager";

    /**
     * Stays null until init runs, so getInstance returns null before that. init replaces the
     * instance and cancels any refresh pending on the old instance's handler.
     */
    private static LiveEPGDataManager mInstance;
    private EpgApiImpl mRapi;
    /**
     * Ids from the last channel list. updateData does nothing while this is null or empty.
     */
    private int[] mChannelIds;
    private TimeRange mTimeRange;
    private List<Channel> mChannels;
    private List<ChannelProgramList> mProgramLists;
    private Program[] mPrograms;

    /**
     * Retry delay in milliseconds. It is 0 outside an error run, then 1000, 2000 and 3000.
     */
    private int currentErrorUpdateInterval = 0;
    private final Set<LiveEPGDataListener> mListeners = new HashSet<LiveEPGDataListener>();

    /**
     * A Handler created without a looper binds to the current thread's looper, so init must run on
     * a thread that has one.
     */
    private Handler mUpdateHandler = new Handler();
    private Runnable mDataUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            // With no listeners the refresh is skipped, and nothing new is scheduled until a
            // refresh is triggered from outside.
            if (mListeners.size() > 0) {
                refreshChannels(true);
            }
        }
    };

    public static LiveEPGDataManager getInstance()
    {
        return mInstance;
    }

    public static void init(EpgApiImpl rapi) {
        if (mInstance!=null) {
            mInstance.mUpdateHandler.removeCallbacks(mInstance.mDataUpdateRunnable);
        }
        mInstance = new LiveEPGDataManager(rapi);
    }

    private LiveEPGDataManager(EpgApiImpl rapi)
    {
        mRapi = rapi;
        mProgramLists = new ArrayList<ChannelProgramList>();

    }

    public void clear() {
        mChannelIds = null;
        mChannels = null;
        mTimeRange = null;
    }

    public void refreshIfNeeded() {
        Date now = new Date();
        // Refreshes when nothing is loaded, after clear, or when now lies outside the stored
        // window. Being exactly at the begin or end counts as outside.
        if (mChannels == null || mTimeRange == null || mTimeRange.getBegin().getTime()>=now.getTime() || mTimeRange.getEnd().getTime()<=now.getTime()) {
            refreshChannels();
        }
    }

    public void refreshChannels() {
        refreshChannels(false);
    }

    private void refreshChannels(boolean internalUpdate) {

        ChannelManager chManager = PrivirelApplication.getInstance().getChannelManager();
        // A null answer is replaced by an empty list, so updateEGPData still runs, the ids become
        // an empty array and a refresh is scheduled.
        mChannels = chManager.getChannels(this, 7);
        if (mChannels==null)
            mChannels = new ArrayList<Channel>();
        updateEGPData(mChannels, internalUpdate);
    }

    public void updateData(TimeRange tr) {
        if (mChannelIds == null || mChannelIds.length == 0) {
            return;
        }

        if (tr != null) {
            mTimeRange = tr;
            // Makes two requests for the same channels and range, differing in the fields asked
            // for. The merged result is the second list, with images copied over wherever program
            // ids match.
            Single.zip(mRapi.getScheduleForChannels(mChannelIds, tr, false, "id,images"),
                    mRapi.getScheduleForChannels(mChannelIds, tr, true, "id,name,startTimeUTC,endTimeUTC,shortDescription"),
                    (imgs, nonImgs) -> {
                        // blockingGet returns at once because fromIterable over an in-memory list
                        // emits synchronously.
                        Map<Long, Program> nonImgMap = Observable.fromIterable(nonImgs)
                            .toMap(RestProgram::getProgramId).blockingGet();

                        for(Program program : imgs) {
                            Program match = nonImgMap.get(program.getProgramId());

                            if(match != null) {
                                match.setMetadataImages(program.getMetadataImages());
                            }
                        }

                        return nonImgs;
                    })
                .map(r -> r.toArray(new Program[r.size()]))
                .subscribe(this::onResponse, this::onErrorResponse);
        }
    }

    public void registerListener(LiveEPGDataListener listener)
    {
        mListeners.add(listener);
    }

    public void unregisterListener(LiveEPGDataListener listener)
    {
        mListeners.remove(listener);
    }

    /**
     * Never returns null. An unknown channel gets a new empty list that is stored, so repeat calls
     * return the same object until the next response replaces all lists.
     */
    public ChannelProgramList getProgramList(int channelId) {
        for(ChannelProgramList list : mProgramLists)
        {
            if (channelId == list.getChannelId())
                return list;
        }
        ChannelProgramList progList = new ChannelProgramList(channelId);
        mProgramLists.add(progList);
        return progList;

    }

    public Program getProgramAt(int channelId, Date time) {

        ChannelProgramList progList = getProgramList(channelId);

        // Asks for the programs overlapping one instant, then keeps the one that starts at or
        // before it and ends strictly after it. At 20:00, a program from 19:00 to 20:00 is skipped
        // and one from 20:00 to 21:00 is returned.
        Program[] list = progList.getProgramsForTimeRange(new TimeRange(time, time));

        if (list !=null && list.length>0) {
            for(Program prog : list) {
                if (prog.getStartTime().compareTo(time)<=0 && prog.getEndTime().compareTo(time)>0)
                    return prog;
            }
        }
        return null;
    }

    public Channel getChannel(long channelId)
    {
        // Null before the first refresh and after clear.
        if (mChannels == null)
            return null;
        for(Channel ch : mChannels) {
            if (ch.getChannelId() == channelId) {
                return ch;
            }
        }
        return null;
    }

    @Override
    public void onChannelListAvailable() {
        refreshChannels();
    }

    @Override
    public void onChannelListError() {
        // A channel-list failure starts the error retry run or moves it one step on.
        scheduleUpdate(true);
    }

    private void onResponse(Program[] result) {
        // mPrograms keeps even a null response. The lists and listeners change only when both the
        // result and the window are present.
        mPrograms = result;
        if (result != null && mTimeRange != null) {
            updateProgramLists(result, mTimeRange);
            notifyListeners();
        }
    }

    private void onErrorResponse(Throwable throwable) {
        Utility.Log.e(TAG, "", throwable);
    }

    private void updateEGPData(List<Channel> channels, boolean internalUpdate) {
        if (channels == null) {
            return;
        }
        mChannelIds = new int[channels.size()];
        for(int i = 0; i < mChannelIds.length; i ++) {
            mChannelIds[i] = channels.get(i).getChannelId();
        }

        // create timespan for requests
        TimeRange tr = getTimeRange();
        // While an error retry is pending (interval > 0), a refresh from the runnable that still
        // has no channels steps the retry delay again. Every other refresh returns to the
        // three-hour schedule.
        scheduleUpdate((internalUpdate && currentErrorUpdateInterval > 0 && channels.isEmpty()));
        // The window was already stored for the next refresh check, and the request starts only
        // after the next refresh is scheduled.
        updateData(tr);
    }

    /**
     * Example: at 14:37:12 the window is 14:00:00 to 17:59:59. Milliseconds keep the value they
     * had at creation.
     */
    private TimeRange getTimeRange() {
        Calendar cal = new GregorianCalendar();
        Date now = new Date();
        cal.setTime(now);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);

        Date begin = cal.getTime();
        cal.add(Calendar.HOUR, 3);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        Date end = cal.getTime();

        return new TimeRange(begin, end);
    }

    /**
     * Three hours in milliseconds; the int product 10800000 fits without overflow.
     */
    private static final long WAIT_TIME = 3*60*60*1000;

    private void scheduleUpdate(boolean failedHttp) {
        // At most one refresh is pending, because any earlier one is removed first.
        mUpdateHandler.removeCallbacks(mDataUpdateRunnable);
        if (failedHttp) {
            // Delays grow to 1000, 2000 and 3000 ms. A fourth failure in a row only logs and
            // schedules nothing, so the manager stays idle until a refresh is triggered from
            // elsewhere.
            if(currentErrorUpdateInterval < 3000) {
                currentErrorUpdateInterval += 1000;
                mUpdateHandler.postDelayed(mDataUpdateRunnable, currentErrorUpdateInterval );
            } else {
                Utility.Log.e(TAG, "Already tried scheduleUpdate %d times and failed. Stopping", 3);
            }
        } else {
            // Any normal refresh ends the error run.
            currentErrorUpdateInterval = 0;
            mUpdateHandler.postDelayed(mDataUpdateRunnable, WAIT_TIME);
        }

    }

    private void notifyListeners() {
        for(LiveEPGDataListener listener : mListeners)
            listener.onDataChanged(mChannels, mTimeRange, mProgramLists);
    }

    private void updateProgramLists(Program[] data, TimeRange tr) {
        // All previous lists are dropped, so objects returned earlier by getProgramList are no
        // longer the stored ones.
        mProgramLists.clear();

        Map<Integer, List<Program>> map = new HashMap<Integer, List<Program>>();

        for( Program prog : data) {

            List<Program> list = map.get(prog.getChannelId());
            if (list == null) {
                list = new ArrayList<Program>();
                map.put(prog.getChannelId(), list);
            }
            list.add(prog);
        }
        // Lists are added in map iteration order, not channel order. Each keeps its programs in
        // response order and receives the shared window.
        for(Integer channelId : map.keySet()) {

            ChannelProgramList progList = new ChannelProgramList(channelId);

            mProgramLists.add(progList);
            List<Program> list = map.get(channelId);
            int nItems = list.size();
            Program[] array = list.toArray(new Program[nItems]);
            progList.updatePrograms(array, tr);
        }
    }

    public interface LiveEPGDataListener {
        void onDataChanged(List<Channel> channels, TimeRange tr, List<ChannelProgramList> data);
    }

}
