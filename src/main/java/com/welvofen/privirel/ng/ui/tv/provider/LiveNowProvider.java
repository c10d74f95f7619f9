/*
 * Lists channels for a live-now row and keeps their cards current. Channels come from the channel
 * manager filtered by channelFilter and, when its 0x10 bit is set, by ids from remote config. A
 * new channel list replaces them and resets the adapter. EPG data changes and a 15-second timer
 * rebind every item without changing the list. close unregisters from the EPG manager and stops
 * the timer.
 */
package com.welvofen.privirel.ng.ui.tv.provider;

import androidx.leanback.widget.Presenter;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.ng.model.ChannelManager;
import com.welvofen.privirel.ng.model.ChannelProgramList;
import com.welvofen.privirel.ng.model.LiveEPGDataManager;
import com.welvofen.privirel.ng.model.RemoteConfig;
import com.welvofen.privirel.ng.ui.tv.adapters.TvPresenterAdapter;
import com.welvofen.privirel.ng.ui.tv.presenters.TvLiveCardPresenter;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import privirel.model.Utility;
import privirel.ng.data.Channel;
import privirel.ng.data.TimeRange;

public class LiveNowProvider implements TvPresenterAdapter.Provider, LiveEPGDataManager.LiveEPGDataListener,
        ChannelManager.ChannelListListener {
    private final List<Channel> channels = new ArrayList<>();
    private final RecyclerView.Adapter adapter;
    private final Presenter presenter;

    private final Disposable disposable;
    private final int channelFilter;
    /**
     * Empty unless the 0x10 bit is set; filterChannels drops the ids it holds.
     */
    private final List<Integer> excludedIds = new ArrayList<>();

    public LiveNowProvider(RecyclerView.Adapter adapter, int channelFilter) {
        this.channelFilter = channelFilter;

        boolean lockedExcluded = (channelFilter & 0x10) == 0x10;
        if (lockedExcluded) {
            // The config value is read as a comma-separated list of integer ids; any entry that
            // does not parse is skipped rather than failing construction.
            String[] excludeIds = RemoteConfig.getInstance()
                    .getString("excluded_live_channels").split(",");

            for (String id : excludeIds) {
                try {
                    excludedIds.add(Integer.parseInt(id));
                } catch (NumberFormatException ignored) {
                    // Ignore
                }
            }
        }

        // getChannels also takes this provider as the listener that later receives
        // onChannelListAvailable.
        LiveEPGDataManager.getInstance().registerListener(this);
        channels.addAll(filterChannels(PrivirelApplication.getInstance()
                .getChannelManager().getChannels(this, channelFilter)));

        this.adapter = adapter;
        // First tick after one second, then every 15 seconds; ticks are timed on the computation
        // scheduler and handled on the main thread, where the adapter may be touched.
        disposable = Observable.interval(1, 15, TimeUnit.SECONDS, Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(l -> {
                    // Skips the notify when the adapter is empty, since there is nothing to
                    // rebind.
                    if (adapter.getItemCount() > 0) {
                        adapter.notifyItemRangeChanged(0, adapter.getItemCount());
                    }
                });

        // The presenter receives the same flag that enabled the exclusion list.
        this.presenter = new TvLiveCardPresenter(lockedExcluded);

        // Asks the EPG manager to refresh if it needs to; any new data arrives through
        // onDataChanged.
        LiveEPGDataManager.getInstance().refreshIfNeeded();
    }

    private List<Channel> filterChannels(List<Channel> channels) {
        // A null or empty list gives an immutable empty list; callers only read from it.
        if (Utility.isEmpty(channels)) {
            return Collections.emptyList();
        }

        if (excludedIds.isEmpty()) {
            // With no exclusions the input list itself is returned, not a copy.
            return channels;
        }

        List<Channel> result = new ArrayList<>();
        for (Channel c : channels) {
            if (!excludedIds.contains(c.getId())) {
                result.add(c);
            }
        }

        return result;
    }

    @Override
    public Object get(int position) {
        return channels.get(position);
    }

    @Override
    public int size() {
        return channels.size();
    }

    @Override
    public void removeRecordings(long[] removedRecordingsProgramIds) {
        // Not supported
    }

    @Override
    public void close() {
        LiveEPGDataManager.getInstance().unregisterListener(this);
        disposable.dispose();
    }

    @Override
    public Presenter getPresenter() {
        return presenter;
    }

    @Override
    public void onDataChanged(List<Channel> channels, TimeRange range, List<ChannelProgramList> data) {
        // Update all
        if (adapter.getItemCount() > 0) {
            // The callback's arguments are not used; every item is rebound instead of only the
            // changed channels.
            adapter.notifyItemRangeChanged(0, adapter.getItemCount());
        }
    }

    @Override
    public void onChannelListAvailable() {
        channels.clear();
        channels.addAll(filterChannels(PrivirelApplication.getInstance()
                .getChannelManager().getChannels(this, channelFilter)));

        // The whole list may differ, so a full reset is signalled rather than a diff.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onChannelListError() {
        // Not supported
    }

    @Override
    public int getItemViewType() {
        return 0;
    }
}
