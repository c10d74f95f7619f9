/*
 * Runs the audio_book SQL behind AudioBookDao as Rx sources. Nothing touches the database until
 * the returned Single or Completable is subscribed, and each subscription runs the statement again
 * on the subscribing thread. Reads map the first matching row to an AudioBookData, and every write
 * goes through one helper that wraps the statement in a Room transaction.
 */
package com.welvofen.privirel.ng.model.audiobook;

import android.database.Cursor;

import androidx.room.RoomDatabase;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;

import java.util.NoSuchElementException;

/**
 * Room implementation of AudioBookDao, written as Room's annotation processor would.
 */
public final class AudioBookDao_Impl implements AudioBookDao {
    private final RoomDatabase db;

    public AudioBookDao_Impl(RoomDatabase db) {
        this.db = db;
    }

    @Override
    public Single<AudioBookData> getAudioBookDataForContentId(String contentId) {
        return Single.fromCallable(() -> {
            try (Cursor cursor = db.query("SELECT * FROM audio_book WHERE id = ?", new Object[]{contentId})) {
                // With no row, the Single fails with NoSuchElementException instead of emitting a
                // value.
                if (!cursor.moveToFirst()) {
                    throw new NoSuchElementException("Query returned empty result set: audio_book " + contentId);
                }
                AudioBookData data = new AudioBookData();
                data.setId(cursor.getString(cursor.getColumnIndexOrThrow("id")));
                data.setPlayPositionMs(cursor.getInt(cursor.getColumnIndexOrThrow("playPositionMs")));
                return data;
            }
        });
    }

    @Override
    public Completable removeAudioBookDataById(String id) {
        return Completable.fromAction(() -> write("DELETE FROM audio_book WHERE id = ?", id));
    }

    @Override
    public Completable updateAudioBookData(AudioBookData audioBookData) {
        // INSERT OR REPLACE keyed by the id primary key makes this an upsert, so saving the same
        // book again overwrites its position.
        return Completable.fromAction(() -> write("INSERT OR REPLACE INTO `audio_book` (`id`,`playPositionMs`) VALUES (?,?)",
                audioBookData.getId(), audioBookData.getPlayPositionMs()));
    }

    private void write(String sql, Object... args) {
        db.beginTransaction();
        try {
            db.getOpenHelper().getWritableDatabase().execSQL(sql, args);
            // Without this mark endTransaction rolls back, so a failing execSQL leaves the table
            // unchanged.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
