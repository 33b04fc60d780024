/*
 * Room table new_manga pairing a manga's name, urls and source with a new-chapter count.
 */
package com.renledor.core.db.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore

/**
 * Keyed by name, imgUrl and source; name and source are nullable in Kotlin, and Room ignores id.
 */
@Entity(tableName = "new_manga", primaryKeys = ["name", "imgUrl", "source"])
data class NewManga (
    @ColumnInfo(name = "id_manga")
    @Ignore val id: Int = 0,
    @ColumnInfo(name = "name") val name: String?,
    @ColumnInfo(name = "imgUrl") val imgUrl: String,
    @ColumnInfo(name = "urlManga") val urlManga: String,
    @ColumnInfo(name = "newChapter") val newChapter: Int,
    @ColumnInfo(name = "source") val source: String?
)
