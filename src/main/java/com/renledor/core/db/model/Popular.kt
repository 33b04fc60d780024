/*
 * Room table popular_manga holding a manga's name, imgUrl, urlManga and source.
 */
package com.renledor.core.db.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore

/**
 * Name, imgUrl and source form the key; id is ignored by Room and never stored.
 */
@Entity(tableName = "popular_manga", primaryKeys = ["name", "imgUrl", "source"])
data class Popular (
    @ColumnInfo(name = "id_manga")
    @Ignore val id: Int = 0,
    @ColumnInfo(name = "name") val name: String,
    @ColumnInfo(name = "imgUrl") val imgUrl: String,
    @ColumnInfo(name = "urlManga") val urlManga: String,
    @ColumnInfo(name = "source") val source: String
)
