package com.renledor.core.db.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Each stored entry holds one search text in history under a generated id.
 */
@Entity(tableName = "history_search_manga")
data class HistorySearch(
    @ColumnInfo(name = "id_manga")
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    @ColumnInfo(name = "history") val history: String
)
