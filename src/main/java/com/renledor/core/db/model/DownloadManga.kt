/*
 * Room table download_manga with a manga's name, urls and source.
 */
package com.renledor.core.db.model

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * Here id is stored as id_manga and has no default, so callers must pass it; the key is name,
 * imgUrl and source.
 */
@Entity(tableName = "download_manga", primaryKeys = ["name", "imgUrl", "source"])
data class DownloadManga (
    @ColumnInfo(name = "id_manga") val id: Int,
    @ColumnInfo(name = "name") val name: String,
    @ColumnInfo(name = "imgUrl") val imgUrl: String,
    @ColumnInfo(name = "urlManga") val urlManga: String,
    @ColumnInfo(name = "source") val source: String,
)
