/*
 * Room table favorite_manga with a press flag, a collection label and a new-chapter count per
 * manga.
 */
package com.renledor.core.db.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore

/**
 * Collection is not part of the name, imgUrl and source key, so each manga can have only one row
 * and one collection; id is not stored.
 */
@Entity(tableName = "favorite_manga", primaryKeys = ["name", "imgUrl", "source"])
data class FavoriteManga (
    @ColumnInfo(name = "id_manga")
    @Ignore val id: Int = 0,
    @ColumnInfo(name = "press") val press: Boolean,
    @ColumnInfo(name = "collection") val collection: String = "Читаю",
    @ColumnInfo(name = "name") val name: String,
    @ColumnInfo(name = "imgUrl") val imgUrl: String,
    @ColumnInfo(name = "urlManga") val urlManga: String,
    @ColumnInfo(name = "newChapter") val newChapter: Int,
    @ColumnInfo(name = "source") val source: String
)
