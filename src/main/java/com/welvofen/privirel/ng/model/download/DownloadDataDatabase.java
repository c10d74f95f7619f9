package com.welvofen.privirel.ng.model.download;

import androidx.room.RoomDatabase;

/**
 * Content downloaded for offline playback (table DownloadData), the offline items watched
 * (WatchedOffline) and player usage events kept while offline (OfflineUsageStats). Its Room
 * implementation is DownloadDataDatabase_Impl.
 */
public abstract class DownloadDataDatabase extends RoomDatabase {
}
