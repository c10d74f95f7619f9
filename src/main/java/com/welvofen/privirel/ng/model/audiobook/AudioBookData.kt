/*
 * Room entity storing one audiobook's play position in milliseconds, keyed by content id.
 */
package com.welvofen.privirel.ng.model.audiobook

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

@Entity(tableName = "audio_book")
class AudioBookData {
    constructor() {}

    @Ignore
    constructor(contentId: String, playPositionMs: Int) {
        id = contentId
        this.playPositionMs = playPositionMs
    }

    /**
     * Being the key lets the DAO's REPLACE insert overwrite an existing row.
     */
    @PrimaryKey
    var id: String = ""

    var playPositionMs: Int = 0

    override fun toString(): String {
        return "AudioBookData: $id, $playPositionMs"
    }
}
