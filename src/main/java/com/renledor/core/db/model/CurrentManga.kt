/*
 * Room table current_manga holding one manga's description, author, status, genres, chapter list,
 * full name and source.
 */
package com.renledor.core.db.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore

/**
 * The key includes description and status, so a change to either gives a different row key; id is
 * ignored and not stored.
 */
@Entity(tableName = "current_manga", primaryKeys = ["fullName", "source", "description", "status"])
data class CurrentManga(
    @ColumnInfo(name = "id_manga")
    @Ignore val id: Int = 0,
    @ColumnInfo(name = "description") val desc: String,
    @ColumnInfo(name = "author") val author: String,
    @ColumnInfo(name = "status") val status: String,
    val genre: List<String>,
    val chapters: List<Chapter>,
    @ColumnInfo(name = "fullName") val fullName: String,
    @ColumnInfo(name = "source") val source: String,
)
