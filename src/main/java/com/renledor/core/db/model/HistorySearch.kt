package com.renledor.core.db.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore

/**
 * Each stored entry holds one search text in history; id is not persisted.
 */
@Entity(tableName = "history_search_manga")
data class HistorySearch(
    @ColumnInfo(name = "id_manga")
    @Ignore val id: Int = 0,
    @ColumnInfo(name = "history") val history: String
)
