package com.renledor.core.db.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room cannot store Source as a column by itself, so it needs a type converter.
 */
@Entity(tableName = "saved_inst")
data class SavedInst(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    val source: Source
) {

}
