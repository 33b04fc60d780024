package com.renledor.core.db.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room treats an id of 0 as unset and assigns the next key, so pass 0 for new rows.
 */
@Entity(tableName = "reader_settings")
data class ReaderSettings(
    @PrimaryKey(autoGenerate = true)
    val id: Int,
    val name: String,
    val source: String,
    var webtoon: Boolean,
    var reversed: Boolean,
    var customBR: Boolean,
    var tapSwap: Boolean,
    var volumeSwap: Boolean,
    var volumeSwapInvert: Boolean,
    var br: Float
) {
}
