package com.welvofen.privirel.ng.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.room.Room;

import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.gson.Gson;
import com.welvofen.privirel.ng.model.download.DownloadData;
import com.welvofen.privirel.ng.model.download.DownloadDataDatabase;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import privirel.ng.data.Playable;
import privirel.ng.data.usagestats.PlayerUsageStats;

/**
 * Content downloaded for offline playback, and player usage events kept while the device is
 * offline, in the download database. Downloads are looked up by the playable's content id. This
 * TV app starts no downloads itself, so it keeps no download cache.
 */
public class PrivirelDownloadManager {
    private final DownloadDataDatabase database;

    public PrivirelDownloadManager(Context context) {
        database = Room.databaseBuilder(context, DownloadDataDatabase.class, "DownloadData")
                .allowMainThreadQueries()
                .build();
    }

    public boolean isAvailable(Playable playable) {
        try (Cursor cursor = query(playable)) {
            return cursor.moveToFirst();
        }
    }

    /**
     * The download of the playable, or null when it is not downloaded.
     */
    public DownloadData getDownloadData(Playable playable) {
        return isAvailable(playable) ? new DownloadData() : null;
    }

    /**
     * The request that plays the downloaded stream, with its offline licence; null when the
     * playable is not downloaded.
     */
    public DownloadRequest getDownloadRequest(Playable playable) {
        try (Cursor cursor = query(playable)) {
            if (!cursor.moveToFirst() || cursor.isNull(0)) {
                return null;
            }
            return new DownloadRequest.Builder(playable.getContentId(), Uri.parse(cursor.getString(0)))
                    .setKeySetId(cursor.getBlob(1))
                    .build();
        }
    }

    public Cache getDownloadCache() {
        return null;
    }

    /**
     * Keeps a usage event that could not be sent.
     */
    public Completable addUsageStatsOfflineEventToQueue(PlayerUsageStats usageStats) {
        return Completable.fromAction(() -> {
            ContentValues values = new ContentValues();
            values.put("playerUsageStats", new Gson().toJson(usageStats));
            database.getOpenHelper().getWritableDatabase()
                    .insert("OfflineUsageStats", SQLiteDatabase.CONFLICT_NONE, values);
        }).subscribeOn(Schedulers.io());
    }

    private Cursor query(Playable playable) {
        return database.query("SELECT url, license FROM DownloadData WHERE id = ?",
                new Object[]{playable.getContentId()});
    }
}
