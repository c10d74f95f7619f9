package com.welvofen.privirel.ng.model;

import java.util.List;

/**
 * Callbacks of the tracker of watched items.
 */
public interface WatchingTrackerInterface {

    interface UpdateFinishedListener {
        /**
         * The watched items were refreshed; these are the ones that pass the listener's filter.
         */
        void finished(List<WatchedPlayable> watchedPlayables);
    }
}
