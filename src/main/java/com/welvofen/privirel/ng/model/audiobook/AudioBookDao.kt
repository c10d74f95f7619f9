/*
 * Room access to saved audiobook play positions in the audio_book table: read one row by id,
 * delete by id, and insert or replace a whole row.
 */
package com.welvofen.privirel.ng.model.audiobook

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

@Dao
interface AudioBookDao {
    /**
     * Room's Single signals an error rather than emitting when no row has this id.
     */
    @Query("SELECT * FROM audio_book WHERE id = :contentId")
    fun getAudioBookDataForContentId(contentId: String?): Single<AudioBookData>?

    @Query("DELETE FROM audio_book WHERE id = :id")
    fun removeAudioBookDataById(id: String): Completable?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun updateAudioBookData(audioBookData: AudioBookData?): Completable?
}
