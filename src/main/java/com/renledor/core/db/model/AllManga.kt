/*
 * Room table list_manga holding a manga's name, imgUrl, urlManga and source.
 */
package com.renledor.core.db.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore

/**
 * Name, imgUrl and source together form the key, so one row exists per triple; Room ignores id, so
 * it is never stored.
 */
@Entity(tableName = "list_manga", primaryKeys = ["name", "imgUrl", "source"])
data class AllManga (
    @Ignore
    @ColumnInfo(name = "id_manga")
    val id: Int = 0,
    @ColumnInfo(name = "name") val name: String,
    @ColumnInfo(name = "imgUrl") val imgUrl: String,
    @ColumnInfo(name = "urlManga") val urlManga: String,
    @ColumnInfo(name = "source") val source: String,
)
