package com.welvofen.privirel.ng.model;

import io.reactivex.rxjava3.functions.BiConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import privirel.model.Utility;

/**
 * The idea of this class is to create a generic caching model solution to be used with cacheable network responses.
 *
 * It will load the data from the network, add to the cache and trigger
 * the listener. It will also keep track of whether there is ongoing load or not. It's ok to call
 * loadMore() as concurrent loads will be prevented with them and the same data won't be loaded.
 */
public abstract class AbstractPagedDataManager<T, U>{

    /**
     * Log tag shared by every subclass.
     */
    private static final String TAG = "AbstractPagedDataManager";

    private final int pageSize;

    /**
     * Cached items in load order. getCachedData hands out this same list, so callers see later
     * replacements and appends.
     */
    protected List<T> data;

    protected boolean endReached;
    /**
     * True from the start of a load until its response or failure arrives. While set, update and
     * loadMore refuse to start another load.
     */
    private boolean loadingData;

    /**
     * True while the pending load is an update, so its response replaces data instead of being
     * appended.
     */
    private boolean updating;

    /**
     * Listeners of loads still in flight. clear() empties this set, so a response from a load
     * started before the clear is dropped.
     */
    private Set<AbstractPagedDataManager<T, U>.ResponseListener> responses = new HashSet<>();

    private DataChangedListener<U, T> listener;
    private U callbackId;

    public AbstractPagedDataManager(int defaultPageSize) {
        pageSize = defaultPageSize;
        endReached = false;
        loadingData = false;
        updating = false;
        data = new ArrayList<>();
    }

    /**
     * Sets the listener that is triggered when data has changed.
     *
     * @param listener dataChangedListener
     * @param callbackId An id that can be used to identify the source instance in a listener.
     */
    public void setListener(DataChangedListener<U, T> listener,  U callbackId) {
        this.listener = listener;
        this.callbackId = callbackId;
    }

    /**
     * Gets the currently assigned listener. Use with care.
     */
    public DataChangedListener<U, T> getListener() {
        return listener;
    }

    /**
     * Clears the cached data. To be called when the page is destroyed and reused.
     */
    public void clear() {
        Utility.Log.d(TAG, this + " clear");
        data.clear();
        endReached = false;
        updating = false;
        loadingData = false;
        responses.clear();
    }

    /**
     * Updates the data to the very first possible page. This method will only succeed if the
     * data manager is not currently loading something, in which case it will return false.
     *
     * @return true if update succeeded or false if currently loading something.
     */
    public boolean update(String searchFilter) {
        Utility.Log.d(TAG, this + " update");

        // Refuses while any load is in flight, so an update never overlaps a loadMore or another
        // update.
        if (loadingData) {
            return false;
        }

        endReached = false;
        updating = true;
        loadingData = true;

        // The cached size decides how much the update reloads.
        int nextPageOffset = data.size();

        Utility.Log.v(TAG, "update: nextPageOffset=%d", nextPageOffset);

        // Always load the first page
        if(nextPageOffset == 0) {
            loadData(0, pageSize, searchFilter, createListener());
        }
        else {
            // Load as many pages as is currently cached to the lists, to keep the UI coherent.
            int newPageSizeHint = pageSize * (int) Math.ceil((double) nextPageOffset / pageSize);
            // Rounds the cached count up to whole pages. With pageSize 20 and 45 cached items that
            // is 3 pages, so 60 items are requested from offset 0.
            loadData(0, newPageSizeHint, searchFilter, createListener());
        }

        return true;
    }

    /**
     * Tells the data manager to load the next page.
     *
     * @return true if method succeeded or false if currently loading something.
     */
    public boolean loadMore(String searchFilter) {
        Utility.Log.d(TAG, this + " loadMore");

        if (loadingData) {
            return false;
        }

        if (endReached) {
            return false;
        }

        int nextPageOffset = data.size();

        Utility.Log.v(TAG, "loadMore: load more, pageOffset=%d", nextPageOffset);

        // Cleared so the response is appended rather than replacing the list.
        updating = false;
        loadingData = true;
        loadData(nextPageOffset, pageSize, searchFilter, createListener());
        return true;
    }

    /**
     * Each load gets its own listener, registered until its response is handled or it fails.
     */
    private ResponseListener createListener() {
        AbstractPagedDataManager<T,U>.ResponseListener listener = new ResponseListener();
        responses.add(listener);
        return listener;
    }

    /**
     * Subclasses must implement this to start the network load and call the given listener when completed.
     */
    protected abstract void loadData(int pageOffset, int pageSize, String searchFilter, ResponseListener listener);

    /**
     * Subclasses must implement this to determine whether the data needs to be updated when receiving an update.
     * Generally, this means that the new dataset is compared to the old dataset and if either size or contents
     * differ, then the old dataset is updated (i.e. cleared) and the new dataset is injected into the old one and
     * onDataUpdated is triggered. If the two datasets are identical, then this method should return false.
     *
     * @param oldData some old cached data
     * @param newData some new data
     * @return True, if data has changed or False otherwise.
     */
    protected abstract boolean hasDataChanged(List<T> oldData, List<T> newData);

    /**
     * Returns the currently cached data. Use with caution.
     */
    public List<T> getCachedData() {
        return data;
    }

    public interface DataChangedListener<U, T> {
        void onDataAdded(U callbackId, List<T> addedItems);
        void onDataUpdated(U callbackId);
        void onNoMoreData(U callbackId);

    }

    protected class ResponseListener implements BiConsumer<T[], Throwable> {

        @Override
        public void accept(T[] ts, Throwable throwable) throws Exception {
            // A non-null array is delivered only if this listener is still registered, meaning no
            // clear() happened since its load started. A null array to a still registered listener
            // ends the loading state without notifying the DataChangedListener.
            if (ts != null) {
                if (responses.contains(this)) {
                    handleResponse(ts);
                    responses.remove(this);
                }
            }
            else {
                if (responses.remove(this)) {
                    loadingData = false;
                }
            }
        }

    }

    /**
     * Empty or null responses mark the end and send onNoMoreData once, then still go through the
     * update or append branch below.
     */
    public void handleResponse(T[] response) {
        Utility.Log.v(TAG, this + " onResponse: got response");
        loadingData = false;

        if(response == null || response.length == 0) {
            Utility.Log.v(TAG, "onResponse: got empty response");

            if(!endReached) {
                endReached = true;

                if(listener != null) {
                    listener.onNoMoreData(callbackId);
                }
            }
        }

        // addAll copies these elements into data, so the cached list stays resizable.
        List<T> newDatas = response != null ? Arrays.asList(response) : new ArrayList<>();

        /*
         * Update flag makes the old list be replaced instead of appended to
         */
        if (updating) {
            updating = false;

            Utility.Log.v(TAG, "onResponse: update received, newDatas.size=%d", newDatas.size());

            // A count that is not a whole multiple of the page size means the last page was
            // partial, e.g. 45 items with pageSize 20. A pageSize of -1 always ends the list.
            if (newDatas.size() % pageSize != 0 || pageSize == -1) {
                endReached = true;
                Utility.Log.v(TAG, "onResponse: end reached");
            }

            // Identical data keeps the old list and sends no callback.
            if (hasDataChanged(data, newDatas)) {
                data.clear();
                data.addAll(newDatas);
                Utility.Log.v(TAG, "onResponse: update, data changed");

                if (listener != null) {
                    listener.onDataUpdated(callbackId);
                }
            }
        } else if (newDatas.size() > 0) {
            // An empty page in append mode adds nothing and sends no onDataAdded.
            data.addAll(newDatas);
            Utility.Log.v(TAG, "onResponse: more, data.size=%d, newDatas.size=%d", data.size(), newDatas.size());

            // Assume the end is reached if there are less items than the page size, or if the page size is -1
            if (newDatas.size() < pageSize || pageSize == -1) {
                endReached = true;
                Utility.Log.v(TAG, "onResponse: end reached");
            }

            if (listener != null) {
                listener.onDataAdded(callbackId, newDatas);
            }
        }
    }
}
