/*
 * Builds the SQLite open helper for the audiobook database and hands out its one DAO. Room's open
 * helper calls the delegate to create the tables in a new file and to record IDENTITY_HASH in
 * room_master_table. On open, the delegate keeps the database and starts the invalidation tracker,
 * which watches only audio_book. audioBookDao() creates the DAO on first use and returns that
 * instance on every later call.
 */
package com.welvofen.privirel.ng.model.audiobook;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room implementation of AudioBookDataDatabase (schema version 1, one table audio_book), written
 * as Room's annotation processor would, like the project's other *_Impl classes.
 */
public final class AudioBookDataDatabase_Impl extends AudioBookDataDatabase {
    /**
     * Written into room_master_table and passed to RoomOpenHelper as both the identity hash and
     * the legacy hash. Room compares it with the value stored in an existing file when it opens
     * that file.
     */
    private static final String IDENTITY_HASH = "audio_book_v1";
    private volatile AudioBookDao audioBookDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The 1 is the schema version that Room compares with the file's stored version to decide
        // whether migrations run.
        final SupportSQLiteOpenHelper.Callback callback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `audio_book` (`id` TEXT NOT NULL, `playPositionMs` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE on a fixed id keeps exactly one identity row, however often
                // the tables are created.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `audio_book`");
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // Keeps the opened database on the RoomDatabase before its invalidation tracker is
                // set up on it.
                mDatabase = db;
                internalInitInvalidationTracker(db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // Accepts any existing schema without inspecting its columns.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, IDENTITY_HASH, IDENTITY_HASH);
        return configuration.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(callback)
                .build());
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // The shadow-table and view maps are empty, so observers hear only of changes to
        // audio_book.
        return new InvalidationTracker(this, new HashMap<>(0), new HashMap<>(0), "audio_book");
    }

    @Override
    public void clearAllTables() {
        // Throws when called on the main thread.
        super.assertNotMainThread();
        final SupportSQLiteDatabase db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            db.execSQL("DELETE FROM `audio_book`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
        }
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        return Collections.singletonMap(AudioBookDao.class, Collections.emptyList());
    }

    @Override
    public Set<Class<? extends androidx.room.migration.AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        return Collections.emptySet();
    }

    @Override
    public AudioBookDao audioBookDao() {
        // Double-checked locking: the volatile field lets later callers skip the lock, and the
        // second check inside the lock stops two threads from each building a DAO.
        if (audioBookDao == null) {
            synchronized (this) {
                if (audioBookDao == null) {
                    audioBookDao = new AudioBookDao_Impl(this);
                }
            }
        }
        return audioBookDao;
    }
}
