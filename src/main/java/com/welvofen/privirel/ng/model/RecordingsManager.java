package com.welvofen.privirel.ng.model;

import android.content.Context;

import com.welvofen.privirel.ng.ui.recordings.PlayableBookmarkUpdated;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import privirel.model.CredentialManager;
import privirel.model.Utility;
import privirel.ng.data.DataTools;
import privirel.ng.data.Folder;
import privirel.ng.data.Playable;
import privirel.ng.data.rapi.Recording;
import privirel.ng.restapi.RestAPI;

/**
 * Caches the folder hierarchy by folder id, with one paged recording list per folder. Parents are
 * known only after a full hierarchy fetch.
 */
public class RecordingsManager {

    private static final String TAG = RecordingsManager.class.getSimpleName();

    private final Context context;
    private final Map<Long, CachedFolder> cachedFolders;
    private boolean fetchedCompleteHierarchy;
    private RestAPI rapi;
    private SortByManager<RestAPI.RecordingsSortBy> sortByManager;
    private final int recordingsPageSize;

    public RecordingsManager(Context context) {
        this(context, 50);
    }

    public RecordingsManager(Context context, int pageSize) {
        this.recordingsPageSize = pageSize;
        this.fetchedCompleteHierarchy = false;
        this.context = context;
        this.cachedFolders = new HashMap<>();
        this.rapi = PrivirelApplication.getInstance().getRestAPI();
        resetSortToDefault();

        EventBus.getDefault().register(this);
    }

    /**
     * Index 0 makes start time, newest first, the default. Each sort key is paired with the order
     * at the same index.
     */
    private void resetSortToDefault() {
        sortByManager = new SortByManager<>(
                new RestAPI.RecordingsSortBy[]{
                        RestAPI.RecordingsSortBy.StartTime,
                        RestAPI.RecordingsSortBy.Name,
                        RestAPI.RecordingsSortBy.Duration,
                        RestAPI.RecordingsSortBy.Description
                },
                new RestAPI.SortOrder[]{
                        RestAPI.SortOrder.Descending,
                        RestAPI.SortOrder.Ascending,
                        RestAPI.SortOrder.Ascending,
                        RestAPI.SortOrder.Ascending
                },
                0);
    }

    /**
     * Loaded recordings go with the folders. The event bus registration stays.
     */
    public void clear() {
        this.cachedFolders.clear();
        this.fetchedCompleteHierarchy = false;
    }

    public SortByManager<RestAPI.RecordingsSortBy> getSortByManager() {
        return sortByManager;
    }

    /**
     * Get a folder from the cache without updating the folder hierarchy.
     * Negative ids are treated as the root folder id 0.
     */
    public Folder getFolder(long folderId) {
        return getFolder(Math.max(folderId, 0), false, null);
    }

    /**
     * Get path to the given folder. This will only return a valid path for folders that exist in the
     * cached folder hierarchy, i.e. folders fetched by updateFolderHierarchy.
     * @return stack of folders, where the top of the stack contains the root folder and the
     *         bottom the folder under which the given folder resides
     */
    public Stack<Folder> getPathToFolder(final Folder folder) {
        // The flag is set as soon as a fetch is requested, not when the response arrives.
        if(!fetchedCompleteHierarchy) {
            return null; // need to have complete list of all folders first.
        }


        final Stack<Folder> path = new Stack<>();

        Folder parentFolder = folder;
        // Walks parentId links up to a folder with no known parent. Example: for root > A > B,
        // calling with B pushes A, then root, so root is popped first. An uncached folder gives an
        // empty stack.
        while ((parentFolder = getParentFolder(parentFolder.getId())) != null) {
            path.push(parentFolder);
        }

        return path;
    }


    /**
     * Get path to the given folder as a string.
     * @param onlySubFolders true if the root / top folder should be left out (i.e. should return
     *                          only the path to the given folder and any possible sub folders,
     *                          but not parent folders)
     */
    public String getFullFolderPathAsString(final Context context, final Folder folder, boolean onlySubFolders) {
        if(folder == null) {
            return null;
        }

        final Stack<Folder> path = getPathToFolder(folder);

        if(path == null) {
            return null;
        }

        // Empty path: the folder is the root, or has no known parent in the cache.
        if(path.size() == 0) {
            return folder.getName(context);
        }

        // Drops the top of the stack, which is the root.
        if(onlySubFolders) {
            path.pop();
        }

        StringBuilder folderPathSb = new StringBuilder();
        // Example: path root "Recordings", then "Series", for folder "Drama", gives "Recordings •
        // Series • Drama". With onlySubFolders it gives "Series • Drama".
        final char BULLET = 8226;
        final char SPACE = 8196; // unicode character for 1/3 em space
        while(!path.isEmpty()) {
            folderPathSb.append(path.pop().getName(context));
            folderPathSb.append(SPACE);
            folderPathSb.append(BULLET); // '\u2022' of unicode
            folderPathSb.append(SPACE);
        }

        folderPathSb.append(folder.getName(context));

        return folderPathSb.toString();
    }

    /**
     * Get parent folder of a folder
     * @param folderId
     * @return null, if the receiving folder is a root-folder
     */
    public Folder getParentFolder(long folderId) {
        // Id 0 never has a parent, even if a cached entry for it has one set.
        if (folderId != 0) {
            final CachedFolder cachedFolder = cachedFolders.get(folderId);
            if(cachedFolder != null && cachedFolder.parentId != null) {
                return getFolder(cachedFolder.parentId);
            }
        }

        return null;
    }

    /**
     * Get a folder.
     * @param folderId id of the folder to get
     * @param update true if the folder hierarchy should be updated (this is asynchronous)
     * @return updated folder from the cache
     */
    public Folder getFolder(long folderId, boolean update, FolderListener listener) {
        // The fetch is asynchronous, so the returned folder is the cached one from before the
        // update arrives.
        if(update) updateFolderHierarchy(listener);

        CachedFolder cachedFolder = cachedFolders.get(folderId);

        if(cachedFolder == null) {
            return null; // folder id not known, or missing from the folder hierarchy
        }

        return cachedFolder.folder;
    }

    public void updateFolderHierarchy(FolderListener listener) {

        // the folder hierarchy is not fetched for basic users
        if(!CredentialManager.getInstance(context).isBasicUser()) {

            // Basic users never set this, so getPathToFolder returns null for them. Fetch errors
            // are ignored and leave the flag set.
            fetchedCompleteHierarchy = true;

            PrivirelApplication.getInstance().getRestAPI().getFolders()
                    .subscribe(new FolderHierarchyListener(listener)::onResponse,
                            e -> {});
        }
    }

    /**
     * Remove a recording from its cached folder
     * @param folder folder owning the recording
     * @param recordingId
     */
    public void removeRecording(final Folder folder, final long recordingId) {
        final CachedFolder cachedFolder = getCachedFolder(folder);
        if(cachedFolder != null) {
            cachedFolder.removeRecording(recordingId);
        }
    }

    public List<Recording> getRecordings(final Folder folder) {
        final CachedFolder cachedFolder = getCachedFolder(folder);
        return cachedFolder != null ? cachedFolder.getCachedData() : null;
    }

    /**
     * Load more recordings in the given folder
     * @param folder the folder where to load more recordings
     * @param listener listener that will be invoked with the recordings
     * @return true if there are more recordings available for this folder for loading
     */
    public boolean loadMoreRecordings(final Folder folder, final String recordingName,
                                      AbstractPagedDataManager.DataChangedListener<Folder, Recording> listener) {
        boolean hasMore = false;

        final CachedFolder cachedFolder = getCachedFolder(folder);
        if(cachedFolder != null) {
            cachedFolder.setListener(listener, folder);
            hasMore = cachedFolder.loadMore(recordingName);
        }

        return hasMore;
    }

    /**
     * Get cached recordings in the given folder and request an update of the
     * recordings.
     * @param folder the folder for which to request recordings
     * @param listener to receive the updated recordings with
     * @return true if there are more recordings available for this folder for loading
     */
    public boolean updateRecordings(final Folder folder, AbstractPagedDataManager.DataChangedListener<Folder, Recording> listener,
                                    String searchString) {
        boolean hasMore = false;

        final CachedFolder cachedFolder = getCachedFolder(folder);
        if(cachedFolder != null) {
            cachedFolder.setListener(listener, folder);
            hasMore = cachedFolder.update(searchString);
        }

        return hasMore;
    }


    public CachedFolder getCachedFolder(final Folder folder) {
        return folder != null ? getCachedFolder(folder.getId()) : null;
    }

    public CachedFolder getCachedFolder(final Long folderId) {
        return cachedFolders.get(folderId);
    }

    /**
     * Reuses an existing entry, so loaded pages and listener survive a hierarchy refresh; only the
     * folder reference is replaced.
     */
    private CachedFolder storeFolder(final Folder folder) {
        CachedFolder existingFolderData = cachedFolders.get(folder.getId());
        if(existingFolderData == null) {
            existingFolderData = new CachedFolder(folder);
        } else {
            existingFolderData.folder = folder;
        }
        cachedFolders.put(folder.getId(), existingFolderData);

        return existingFolderData;
    }

    /**
     * Detaches the listener from every cached folder that holds it, so it gets no more results.
     */
    public void releaseCachedFolderListeners(AbstractPagedDataManager.DataChangedListener<Folder, Recording> listener) {
        Collection<CachedFolder> cachedFolderCollection = cachedFolders.values();
        for(CachedFolder cachedFolder : cachedFolderCollection) {
            if(listener.equals(cachedFolder.getListener())) {
                cachedFolder.setListener(null, null);
            }
        }
    }

    /**
     * Paged recordings of one folder. parentId is filled by setParentFolders after each hierarchy
     * fetch and stays null for the root.
     */
    public class CachedFolder extends AbstractPagedDataManager<Recording, Folder> {

        private Folder folder;
        private boolean received;
        private Long parentId;

        public CachedFolder(Folder folder) {
            super(recordingsPageSize);
            this.folder = folder;
        }

        public Folder getFolder() {
            return this.folder;
        }

        @Override
        protected void loadData(int nextPageNumber, int numRowsPerPage, String options, ResponseListener listener) {
            // Sort key and order are read per request, so a sort change applies from the next page
            // loaded.
            rapi.getRecordings(folder.getId(), options, nextPageNumber, numRowsPerPage,
                    sortByManager.getSortBy(),
                    sortByManager.getSortOrder(), true)
                    .map(c -> c.toArray(new Recording[c.size()]))
                    .subscribe(listener);
        }

        @Override
        protected boolean hasDataChanged(List<Recording> oldData, List<Recording> newData) {
            return !areRecordingsTheSame(oldData, newData, 0);
        }

        /**
         * Remove a recording from cache, based on the recording's id value
         * @param recordingId id  of the recording to look from cache
         * @return the removed recording
         */
        public Recording removeRecording(long recordingId) {

            int recordingIndex = indexOfRecording(recordingId);
            Recording removedRecording = null;
            if(recordingIndex > -1) {
                // Only a recording found in the loaded pages can lower the new-recording count.
                removedRecording = getCachedData().remove(recordingIndex);
                if(!removedRecording.isWatched()) {
                    folder.setNewRecordingCount(folder.getNewRecordingCount()-1);
                }
            }

            // The total drops even when the recording was not among the loaded pages.
            folder.setRecordingCount(folder.getRecordingCount()-1);

            return removedRecording;
        }

        /**
         * Get index of recording in the internal list based on recording id
         * @param recordingId id of the recording to look from cache
         * @return recording index in the list, -1 if not found
         */
        private int indexOfRecording(long recordingId) {
            return DataTools.getRecordingIndexById(recordingId, getCachedData());
        }
    }

    /**
     * Interface for classes that wish to be notified when a folder's data has changed
     */
    public interface FolderListener {
        void onFolderChanged(Folder newFolderRef);
    }

    private class FolderHierarchyListener {
        private final FolderListener listener;

        public FolderHierarchyListener(FolderListener listener) {
            this.listener = listener;
        }

        public void onResponse(Folder home) {
            // The copy keeps the full subtree for the listener; cached folders are trimmed below.
            final Folder fullFolder =
                    new Folder(home, true);

            Utility.Log.v(TAG, "FolderHierarchyListener.onResponse: got folder hierarchy");
            final List<Folder> flattened =
                    DataTools.flattenFolderHierarchy(home, false);

            // Order matters: marks reset, set for each received folder, unmarked ones removed,
            // then parents linked once every folder is stored.
            resetCachedFolderReceivedMarks();

            for (Folder folder : flattened) {
                // Cached folders keep only direct subfolders, as copies without their own
                // children.
                truncateSubFolders(folder);
                CachedFolder existingFolderData = storeFolder(folder);
                existingFolderData.received = true;
            }

            // now remove those cached folders that were not seen among the latest fetched ones
            // since those folders don't exist anymore
            removeUnreceived();
            setParentFolders();

             // NOTE: this listener only deals with Folders
             if(listener != null) {
                 listener.onFolderChanged(fullFolder);
             }
        }
    }


    private void resetCachedFolderReceivedMarks() {
        for (CachedFolder existingFolderData : cachedFolders.values()) {
            existingFolderData.received = false;
        }
    }

    /**
     * Ids are collected first, because removing from the map while iterating its values throws
     * ConcurrentModificationException.
     */
    private void removeUnreceived() {
        List<Long> notReceivedFolderIds = null;
        for (CachedFolder existingFolderData : cachedFolders.values()) {
            if (!existingFolderData.received) {
                if(notReceivedFolderIds == null) {
                    notReceivedFolderIds = new ArrayList<>();
                }
                notReceivedFolderIds.add(existingFolderData.folder.getId());
            }
        }

        if(notReceivedFolderIds != null) {
            for(int i = 0; i < notReceivedFolderIds.size(); i++) {
                cachedFolders.remove(notReceivedFolderIds.get(i));
            }
        }
    }

    /**
     * Set parent for all folders.
     * After updating folder hierarchy, this method can be called to set the parent of each
     * cached folder.
     */
    private void setParentFolders() {
        for(CachedFolder parentFolderCache : cachedFolders.values()) {
            final Folder parentFolder = parentFolderCache.folder;
            final Long parentFolderId = parentFolder.getId();
            final Folder[] subFolders = parentFolder.getSubFolders();

            if(subFolders != null) {
                for (int i = 0; i < subFolders.length; i++) {
                    // Every listed subfolder was stored from the same flattened hierarchy, so a
                    // cache entry is expected here.
                    final CachedFolder subFolderCache = cachedFolders.get(subFolders[i].getId());
                    subFolderCache.parentId = parentFolderId;
                }
            }
        }
    }

    /**
     * Replace each subfolder of the given folder with a copy created without
     * its own subfolders.
     * @param folder the folder
     */
    private final static void truncateSubFolders(final Folder folder) {
        final Folder[] subfolders = folder.getSubFolders();
        if(subfolders != null) {
            for(int i = 0; i < subfolders.length; i++) {
                subfolders[i] = new Folder(subfolders[i], false);
            }
        }
    }

    /**
     * True when old equals new from newIndexStart on, with the same remaining length. Example: old
     * of 3, new of 5, start 2 compares old[0..2] with new[2..4]. Both null are equal; one null is
     * not.
     */
    private static boolean areRecordingsTheSame(List<Recording> oldRecordings, List<Recording> newRecordings, int newIndexStart) {

        if (oldRecordings == null && newRecordings == null) {
            return true;
        } else if (oldRecordings == null || newRecordings == null) {
            return false;
        }

        final int oldRecordingsSize = oldRecordings.size();

        if (oldRecordingsSize != newRecordings.size() - newIndexStart) {
            return false;
        }

        for (int i = 0; i < oldRecordingsSize; i++) {
            if (!oldRecordings.get(i).lightEquals(newRecordings.get(newIndexStart + i))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the first match; HashMap iteration order is unspecified.
     */
    private Recording findRecording(final long programId) {
        for (Map.Entry<Long, CachedFolder> folderEntry : cachedFolders.entrySet()) {
            for (Recording recording : folderEntry.getValue().getCachedData()) {
                if (recording.getProgramId() == programId) {
                    return recording;
                }
            }
        }

        return null;
    }

    /**
     * Keeps cached play positions in step with bookmark updates, so lists show progress without
     * reloading.
     */
    @SuppressWarnings("unused")
    @Subscribe
    public void onPlayableBookmarkUpdated(final PlayableBookmarkUpdated event) {
        Playable playable = event.playable;
        if (playable instanceof Recording) {
            Recording recording = (Recording) playable;

            final Recording cachedRecording = findRecording(recording.getProgramId());
            if (cachedRecording != null) {
                cachedRecording.setPlayPosition(recording.getPlayPosition());
            }
        }
    }

}
