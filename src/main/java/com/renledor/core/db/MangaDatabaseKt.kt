/*
 * Defines the steps Room runs to bring an on-device database from an older version up to version
 * 9, one object per step, each executing raw SQL on the open database. Room chains them by their
 * start and end versions, so a version 3 database passes through 3→4, then 4→5, and onward in
 * order. Several steps clear or drop tables instead of copying rows, so the data in those tables
 * is lost on upgrade. The tables and indices each step leaves must match what Room expects from
 * the entity classes, or opening the database fails validation.
 */
@file:JvmName("MangaDatabaseKt")

package com.renledor.core.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Rows are deleted first because building a unique index on fullName would fail while duplicate
 * names remain.
 */
val MIGRATION_1_2: Migration = object : Migration(1, 2) {
   override fun migrate(database: SupportSQLiteDatabase) {
      database.execSQL("DELETE FROM current_manga")
      database.execSQL("DROP INDEX index_current_manga_id")
      database.execSQL("CREATE UNIQUE INDEX index_current_manga_fullName ON current_manga(fullName)")
   }
}

val MIGRATION_2_3: Migration = object : Migration(2, 3) {
   override fun migrate(database: SupportSQLiteDatabase) {
      // Clearing current_manga guarantees its new (fullName, source) index can be built.
      // Uniqueness now spans name and source together, so one title may appear once per source.
      database.execSQL("DELETE FROM current_manga")
      database.execSQL("DROP INDEX index_all_manga_name")
      database.execSQL("DROP INDEX index_new_manga_name")
      database.execSQL("DROP INDEX index_fav_manga_name")
      database.execSQL("DROP INDEX index_current_manga_fullName")
      database.execSQL("CREATE UNIQUE INDEX index_current_manga_fullName_source ON current_manga(fullName, source)")
      database.execSQL("CREATE UNIQUE INDEX index_all_manga_name_source ON all_manga(name, source)")
      database.execSQL("CREATE UNIQUE INDEX index_fav_manga_name_source ON fav_manga(name, source)")
      database.execSQL("CREATE UNIQUE INDEX index_new_manga_name_source ON new_manga(name, source)")
   }
}

val MIGRATION_3_4: Migration = object : Migration(3, 4) {
   override fun migrate(database: SupportSQLiteDatabase) {
      // The table is dropped and rebuilt instead of altered, so recent history is discarded; the
      // new unique index allows one row per fullName.
      database.execSQL("DROP TABLE recent_manga")
      database.execSQL("CREATE TABLE recent_manga (id INTEGER DEFAULT 0 NOT NULL, fullName TEXT NOT NULL, position INTEGER NOT NULL, imgUrl TEXT NOT NULL, urlManga TEXT NOT NULL, chapter TEXT NOT NULL, name TEXT NOT NULL, data INTEGER NOT NULL, source TEXT NOT NULL, PRIMARY KEY(id))")
      database.execSQL("CREATE UNIQUE INDEX index_recent_manga_fullName ON recent_manga(fullName)")
   }
}

val MIGRATION_4_5: Migration = object : Migration(4, 5) {
   override fun migrate(database: SupportSQLiteDatabase) {
      database.execSQL("DELETE FROM current_manga")
   }
}

val MIGRATION_5_6: Migration = object : Migration(5, 6) {
   override fun migrate(database: SupportSQLiteDatabase) {
      // NOT NULL needs this default so ALTER TABLE can add the column to rows that already exist,
      // and every existing favourite receives the literal default as its collection.
      database.execSQL("ALTER TABLE fav_manga ADD COLUMN collection TEXT DEFAULT 'Читаю' NOT NULL")
   }
}

val MIGRATION_6_7: Migration = object : Migration(6, 7) {
   override fun migrate(database: SupportSQLiteDatabase) {
      // Keeps the lowest id in each name/source group: if rows with ids 4 and 9 share a name and
      // source, only 4 remains.
      database.execSQL("DELETE FROM all_manga WHERE id not in( select min(id) from all_manga group by name, source)")
      database.execSQL("DELETE FROM current_manga WHERE id not in( select min(id) from current_manga group by fullName, source)")
      database.execSQL("DELETE FROM fav_manga WHERE id not in( select min(id) from fav_manga group by name, source)")
      database.execSQL("DELETE FROM new_manga WHERE id not in( select min(id) from new_manga group by name, source)")
   }
}

val MIGRATION_7_8: Migration = object : Migration(7, 8) {
   override fun migrate(database: SupportSQLiteDatabase) {
      // Only rows are removed; both tables keep their columns and indices.
      database.execSQL("DELETE FROM save_inst")
      database.execSQL("DELETE FROM new_manga")
   }
}

val MIGRATION_8_9: Migration = object : Migration(8, 9) {
   override fun migrate(database: SupportSQLiteDatabase) {
      database.execSQL("DELETE FROM current_manga")
      // IF NOT EXISTS keeps these statements from failing when the table or index is already
      // present.
      database.execSQL("CREATE TABLE IF NOT EXISTS download_manga (id INTEGER DEFAULT 0 NOT NULL, name TEXT NOT NULL, imgUrl TEXT NOT NULL, urlManga TEXT NOT NULL, source TEXT NOT NULL, PRIMARY KEY(id))")
      database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_download_manga_name_source ON download_manga (name, source)")
      // These tables are dropped and recreated with new column sets instead of altered, which
      // discards their rows. parse_url is dropped without being recreated, and fav_manga,
      // save_inst and history_search are left untouched.
      database.execSQL("DROP TABLE all_manga")
      database.execSQL("DROP TABLE reader_settings")
      database.execSQL("DROP TABLE recent_manga")
      database.execSQL("DROP TABLE notify_update")
      database.execSQL("DROP TABLE popular_manga")
      database.execSQL("DROP TABLE new_manga")
      database.execSQL("DROP TABLE parse_url")
      // Each recreated table gets a unique (name, source) index so that one title exists once per
      // source; the DAO's IGNORE and REPLACE inserts conflict on this index.
      database.execSQL("CREATE TABLE IF NOT EXISTS all_manga (id INTEGER DEFAULT 0 NOT NULL, name TEXT NOT NULL, imgUrl TEXT NOT NULL, urlManga TEXT NOT NULL, source TEXT NOT NULL, PRIMARY KEY(id))")
      database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_all_manga_name_source ON all_manga (name, source)")
      database.execSQL("CREATE TABLE IF NOT EXISTS recent_manga (id INTEGER DEFAULT 0 NOT NULL, name TEXT NOT NULL, imgUrl TEXT NOT NULL, urlManga TEXT NOT NULL, source TEXT NOT NULL, position INTEGER NOT NULL, chapter TEXT NOT NULL, data INTEGER NOT NULL, PRIMARY KEY(id))")
      database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_recent_manga_name_source ON recent_manga (name, source)")
      database.execSQL("CREATE TABLE IF NOT EXISTS reader_settings (id INTEGER DEFAULT 0 NOT NULL, name TEXT NOT NULL, source TEXT NOT NULL, webtoon INTEGER NOT NULL, reversed INTEGER NOT NULL, customBR INTEGER NOT NULL, tapSwap INTEGER NOT NULL, volumeSwap INTEGER NOT NULL, volumeSwapInvert INTEGER NOT NULL, br REAL NOT NULL, PRIMARY KEY(id))")
      database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_reader_settings_name_source ON reader_settings (name, source)")
      database.execSQL("CREATE TABLE IF NOT EXISTS notify_update (id INTEGER DEFAULT 0 NOT NULL, name TEXT NOT NULL, source TEXT NOT NULL, number INTEGER NOT NULL, PRIMARY KEY(id))")
      database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_notify_update_name_source ON notify_update (name, source)")
      database.execSQL("CREATE TABLE IF NOT EXISTS popular_manga (id INTEGER DEFAULT 0 NOT NULL, name TEXT NOT NULL, imgUrl TEXT NOT NULL, urlManga TEXT NOT NULL, source TEXT NOT NULL, PRIMARY KEY(id))")
      // popular_manga is indexed on name alone, so the same name from two sources counts as a
      // duplicate.
      database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_popular_manga_name ON popular_manga (name)")
   }
}
