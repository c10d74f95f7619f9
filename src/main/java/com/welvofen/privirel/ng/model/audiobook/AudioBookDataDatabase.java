package com.welvofen.privirel.ng.model.audiobook;

import androidx.room.RoomDatabase;

/**
 * The audiobook bookmarks (listening positions) kept on the device, in table audio_book. Its Room
 * implementation is AudioBookDataDatabase_Impl.
 */
public abstract class AudioBookDataDatabase extends RoomDatabase {
    public abstract AudioBookDao audioBookDao();
}
