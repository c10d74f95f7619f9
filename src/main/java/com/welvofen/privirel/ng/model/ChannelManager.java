/*
 * Loads and holds the channel lists and answers lookups by id or by filter bits. updateChannels
 * fetches the full list and the live list together. It stores the full map in channels and a
 * merged map in liveChannels, then calls each waiting ChannelListListener once and discards them.
 * Callers that find no map get null and are called back later. Channels missing from both maps are
 * fetched one by one into obsoleteChannels. requestingChannels keeps a single list request in
 * flight and also holds back single-channel fetches while it runs.
 */
package com.welvofen.privirel.ng.model;

import android.util.Pair;

import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.core.Single;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import privirel.model.Utility;
import privirel.ng.data.Channel;
import privirel.ng.restapi.EpgApiImpl;

public class ChannelManager {
    private static final String TAG = ChannelManager.class.getSimpleName();

    public interface ChannelListListener {
        void onChannelListAvailable();

        void onChannelListError();
    }

    private Map<Integer, Channel> channels;
    private Map<Integer, Channel> liveChannels;
    private Map<Integer, Channel> obsoleteChannels = new LinkedHashMap<>();
    private List<Integer> requestedObsoleteChannels = new ArrayList<>();
    private boolean requestingChannels = false;
    private List<ChannelListListener> listeners = new CopyOnWriteArrayList<>();

    public ChannelManager() {
        this.channels = null;
    }

    /**
     * Resets the maps so the next lookup reloads; obsolete channels, requested ids and waiting
     * listeners stay.
     */
    public void clear() {
        channels = null;
        liveChannels = null;
        requestingChannels = false;
    }

    /**
     * Negative ids return null. Otherwise it tries the full map, then the merged map, then the
     * single-channel cache. Each step can start a load, so null means either unknown or not loaded
     * yet.
     */
    public Channel getChannelData(int id, final ChannelListListener listener) {
        if (id < 0) {
            return null;
        }
        Channel channel = getEpgChannelData(id, listener);
        if (channel == null) {
            channel = getLiveChannelData(id, listener);
            if (channel == null) {
                channel = getObsoleteChannelData(id, listener);
            }
        }
        return channel;
    }

    public Channel getEpgChannelData(int id, final ChannelListListener listener) {
        return getChannelData(id, listener, 0);
    }

    public Channel getLiveChannelData(int id, final ChannelListListener listener) {
        // Filter 7 has bit 1 set, so getChannelMap picks the merged map; filter 0 above picks the
        // full map.
        return getChannelData(id, listener, 7);
    }

    /**
     * Returns the cached channel or null. A fetch for an id starts at most once, since ids are
     * only added to requestedObsoleteChannels, and never while the full list loads. Only a
     * non-empty reply is cached and reported; errors are dropped.
     */
    public Channel getObsoleteChannelData(final int id, final ChannelListListener listener) {
        Channel channel = obsoleteChannels.get(id);
        if (channel == null && !requestingChannels && !requestedObsoleteChannels.contains(id)) {
            requestedObsoleteChannels.add(id);
            PrivirelApplication.getInstance().getEpgImpl().getChannels(new int[]{id}).subscribe(receivedChannels -> {
                if (receivedChannels != null && receivedChannels.size() > 0) {
                    obsoleteChannels.put(id, receivedChannels.get(0));
                    if (listener != null) {
                        listener.onChannelListAvailable();
                    }
                }
            }, throwable -> {
            });
        }
        return channel;
    }

    public Channel getChannelData(int id, final ChannelListListener listener, int filter) {
        Map<Integer, Channel> channels = getChannelMap(filter);
        Channel channel = null;
        if (channels == null) {
            getChannels(listener);
        } else {
            channel = channels.get(id);
        }
        return channel;
    }

    /**
     * Only bit 1 picks the map; filterChannelList reads the other bits.
     */
    private Map<Integer, Channel> getChannelMap(int filter) {
        return ((filter & 1) == 1) ? liveChannels
                : this.channels;
    }

    /**
     * Filter 6 sets the include-hidden and include-unrecordable bits, so the full map comes back
     * unfiltered.
     */
    public List<Channel> getChannels(final ChannelListListener listener) {
        return getChannels(listener, 6);
    }

    /**
     * While the map is missing this returns null and keeps the listener until the running load
     * ends; a load starts only if none is running.
     */
    public List<Channel> getChannels(final ChannelListListener listener, int filter) {
        Map<Integer, Channel> channels = getChannelMap(filter);
        List<Channel> channelList = null;
        if (channels == null) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
            if (!requestingChannels) {
                Utility.Log.v(TAG, "getChannelData: no channels and not requesting 'em either");
                updateChannels();
            }
        } else {
            channelList = filterChannelList(channels.values(), filter);
        }
        return channelList;
    }

    /**
     * Bit 2 keeps hidden channels and 4 keeps unrecordable ones. Bit 8 keeps only hidden channels
     * and implies 2. Bits 0x10, 0x20 and 0x40 keep only live-playable, unscrambled or scrambled
     * channels. Bit 1 is ignored. With 2 and 4 and no restricting bit, the input is copied whole.
     * Filter 0 drops hidden and unrecordable channels, and 0x20 with 0x40 leaves nothing.
     */
    public static List<Channel> filterChannelList(Collection<Channel> unfilteredList, int filter) {
        boolean onlyHiddenChannels = (filter & 8) == 8;
        boolean includeHidden = ((filter & 2) == 2
                || onlyHiddenChannels);
        boolean includeUnrecordable = (filter & 4) == 4;
        boolean onlyLivePlayableChannels = (filter & 0x10) == 0x10;
        boolean onlyUnCryptedChannels = (filter & 0x20) == 0x20;
        boolean onlyCryptedChannels = (filter & 0x40) == 0x40;

        List<Channel> channels;
        if (includeHidden && includeUnrecordable && !onlyHiddenChannels && !onlyLivePlayableChannels && !onlyUnCryptedChannels && !onlyCryptedChannels) {
            channels = new ArrayList<>(unfilteredList);
        } else {
            channels = new ArrayList<>();
            for (Channel ch : unfilteredList) {
                if ((includeHidden || !ch.isHiddenByUser()) &&
                        (!onlyHiddenChannels || ch.isHiddenByUser()) &&
                        (includeUnrecordable || ch.isRecordable()) &&
                        (!onlyLivePlayableChannels || ch.hasLiveTvAccess()) &&
                        (!onlyUnCryptedChannels || !ch.isScrambled()) &&
                        (!onlyCryptedChannels || ch.isScrambled())) {
                    channels.add(ch);
                }
            }
        }
        return channels;
    }

    public static int[] getChannelIds(List<Channel> channels) {
        int[] ids = new int[channels.size()];
        for (int i = 0; i < channels.size(); i++) {
            ids[i] = channels.get(i).getChannelId();
        }
        return ids;
    }

    public void updateChannels() {
        int oldChannels = channels != null ? channels.size() : 0;
        Utility.Log.v(TAG, "updateChannels: called, old count: %d", oldChannels);
        if (!requestingChannels) {
            Utility.Log.v(TAG, "updateChannels: refresh channels");
            requestingChannels = true;
            final EpgApiImpl epgImpl = PrivirelApplication.getInstance().getEpgImpl();
            Single<Map<Integer, Channel>> channelRequest = epgImpl.getChannels(false)
                    .flattenAsObservable(channel -> channel)
                    .toMap(Channel::getChannelId, channel -> channel, LinkedHashMap::new);
            Single<Map<Integer, Channel>> liveChannelRequest = epgImpl.getChannels(true)
                    .flattenAsObservable(channel -> channel)
                    .toMap(Channel::getChannelId, channel -> channel, LinkedHashMap::new);
            // Builds the UI map in full-list order. A channel in the live list is taken in its
            // live version. Otherwise it is kept only if recordable for authorized users and
            // unscrambled. Live-only channels follow. setValue also writes the live version into
            // the full map. Example: full 1, 2, 3 and live 2, 4, with 1 recordable and unscrambled
            // and 3 scrambled, gives 1, 2, 4.
            Single.zip(channelRequest, liveChannelRequest, (newChannels, newLiveChannels) -> {
                Map<Integer, Channel> newUiChannels = new LinkedHashMap<>();
                for (Map.Entry<Integer, Channel> newChannel : newChannels.entrySet()) {
                    if (newLiveChannels.containsKey(newChannel.getKey())) {
                        newChannel.setValue(newLiveChannels.get(newChannel.getKey()));
                        newUiChannels.put(newChannel.getKey(), newChannel.getValue());
                    }
                    if (newChannel.getValue().isRecordableForAuthorized() && !newChannel.getValue().isScrambled()) {
                        if (!newUiChannels.containsKey(newChannel.getKey())) {
                            newUiChannels.put(newChannel.getKey(), newChannel.getValue());
                        }
                    }
                }
                for (Map.Entry<Integer, Channel> newLiveChannel : newLiveChannels.entrySet()) {
                    if (!newUiChannels.containsKey(newLiveChannel.getKey())) {
                        newUiChannels.put(newLiveChannel.getKey(), newLiveChannel.getValue());
                    }
                }
                return Pair.create(newChannels, newUiChannels);
            }).subscribe(channels -> {
                // Listeners are cleared after notifying, so each callback fires once.
                this.channels = channels.first;
                this.liveChannels = channels.second;
                requestingChannels = false;
                notifyListeners(true);
                listeners.clear();
            }, throwable -> {
                onErrorResponse();
            });
        }
    }

    /**
     * The maps keep their previous values; if they are still null, the next lookup starts a new
     * load.
     */
    private void onErrorResponse() {
        Utility.Log.v(TAG, "onErrorResponse: called");
        requestingChannels = false;
        notifyListeners(false);
        listeners.clear();
    }

    private void notifyListeners(boolean success) {
        for (ChannelListListener listener : listeners) {
            if (success) {
                listener.onChannelListAvailable();
            } else {
                listener.onChannelListError();
            }
        }
    }
}
