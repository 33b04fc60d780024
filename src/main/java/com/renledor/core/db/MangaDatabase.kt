/*
 * Declares the Room database that holds every manga table, stores list and source columns through
 * Converter, and exposes its single DAO for all reads and writes.
 */
package com.renledor.core.db

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.renledor.core.db.converters.Converter
import com.renledor.core.db.dao.MangaDao
import com.renledor.core.db.model.AllManga
import com.renledor.core.db.model.CurrentManga
import com.renledor.core.db.model.DownloadManga
import com.renledor.core.db.model.FavoriteManga
import com.renledor.core.db.model.HistorySearch
import com.renledor.core.db.model.NotifyUpdate
import com.renledor.core.db.model.Popular
import com.renledor.core.db.model.ReaderSettings
import com.renledor.core.db.model.RecentManga
import com.renledor.core.db.model.SavedInst

/**
 * Version 9 equals the end version of MIGRATION_8_9; with exportSchema off, Room writes no schema
 * file at build time.
 */
@Database(
   entities = [AllManga::class, RecentManga::class, FavoriteManga::class,
      CurrentManga::class, ReaderSettings::class, NotifyUpdate::class, SavedInst::class,
      Popular::class, HistorySearch::class, DownloadManga::class, ],
   version = 9, exportSchema = false
)
@TypeConverters(Converter::class)
abstract class MangaDatabase : RoomDatabase() {
   abstract fun mangaDao(): MangaDao

   companion object {
      /**
       * Volatile makes an instance written by one thread visible to reads on other threads.
       */
      @Volatile
      var INSTANCE: MangaDatabase? = null
   }
}
