/*
 * Room table notify_manga linking a number to a manga name and source.
 */
package com.renledor.core.db.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "notify_manga")
data class NotifyUpdate (
    @ColumnInfo(name = "id_manga")
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    @ColumnInfo(name = "name") val name: String,
    @ColumnInfo(name = "source") val source: String,
    @ColumnInfo(name = "number") val number: Int
)
