/*
 * Implements MangaDao on a RoomDatabase, moving the app's manga entities between Kotlin objects
 * and SQLite tables such as all_manga, fav_manga, current_manga, recent_manga, reader_settings and
 * save_inst. The init block builds one reusable insertion adapter, update adapter or shared delete
 * statement per write operation. The suspend add and update functions run these inside an explicit
 * transaction through CoroutinesRoom.execute; the blocking delete functions borrow a shared
 * statement, bind name and source, and return it afterwards. Reads either run once on the calling
 * thread and return a value or list, or wrap the same cursor mapping in LiveData from the
 * invalidation tracker, which re-queries after writes to the named table while observed. Booleans
 * travel as 1/0 integers, genre and chapter lists and the saved source pass through Converter or
 * Gson, and every model field read with !! fails on a NULL column.
 */
package com.renledor.core.db.dao

import android.database.Cursor
import androidx.lifecycle.LiveData
import androidx.room.CoroutinesRoom
import androidx.room.EntityDeletionOrUpdateAdapter
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.SharedSQLiteStatement
import androidx.room.util.CursorUtil
import androidx.room.util.DBUtil
import androidx.sqlite.db.SupportSQLiteStatement
import com.renledor.core.db.converters.Converter
import com.renledor.core.db.model.AllManga
import com.renledor.core.db.model.Chapter
import com.renledor.core.db.model.CurrentManga
import com.renledor.core.db.model.DownloadManga
import com.renledor.core.db.model.FavoriteManga
import com.renledor.core.db.model.HistorySearch
import com.renledor.core.db.model.NotifyUpdate
import com.renledor.core.db.model.Popular
import com.renledor.core.db.model.ReaderSettings
import com.renledor.core.db.model.RecentManga
import com.renledor.core.db.model.SavedInst
import com.renledor.core.db.model.Source
import com.google.gson.Gson
import java.util.concurrent.Callable

/**
 * Holds the database plus one prebuilt adapter or statement per write, all created once in init
 * and reused for the life of this object. The SQL text and the bind order inside each adapter must
 * match placeholder for placeholder: adding, removing or reordering a column means changing both
 * the query string and the numbered bind calls, or values land silently in the wrong columns.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
class MangaDao_Impl(__db: RoomDatabase) : MangaDao {
  /**
   * Every adapter, shared statement and query below runs against this one database, and each write
   * opens and ends its own transaction on it.
   */
  val __db: RoomDatabase

  /**
   * Insertion adapters compile their INSERT once and bind one entity per call. The conflict clause
   * in each query decides what happens when a row with the same key already exists: OR IGNORE
   * keeps the old row and drops the new one without an error, OR REPLACE deletes the old row and
   * writes the new one.
   */
  val __insertionAdapterOfAllManga: EntityInsertionAdapter<AllManga>

  val __insertionAdapterOfPopular: EntityInsertionAdapter<Popular>

  val __insertionAdapterOfFavoriteManga: EntityInsertionAdapter<FavoriteManga>

  val __insertionAdapterOfSavedInst: EntityInsertionAdapter<SavedInst>

  val __insertionAdapterOfHistorySearch: EntityInsertionAdapter<HistorySearch>

  val __insertionAdapterOfCurrentManga: EntityInsertionAdapter<CurrentManga>

  val __insertionAdapterOfReaderSettings: EntityInsertionAdapter<ReaderSettings>

  val __insertionAdapterOfRecentManga: EntityInsertionAdapter<RecentManga>

  val __insertionAdapterOfNotifyUpdate: EntityInsertionAdapter<NotifyUpdate>

  val __insertionAdapterOfDownloadManga: EntityInsertionAdapter<DownloadManga>

  /**
   * One Converter shared by the CurrentManga adapters and by the readers of current_manga and
   * save_inst. It is declared above the init block, and Kotlin runs property initializers and init
   * in declaration order, so it is already set when the adapters that use it are created.
   */
  val __converter: Converter = Converter()

  /**
   * Update adapters rewrite a whole row chosen by its id. They take every column from the passed
   * entity, so any field left at a default value in that object overwrites what was stored, rather
   * than keeping the old value.
   */
  val __updateAdapterOfAllManga: EntityDeletionOrUpdateAdapter<AllManga>

  val __updateAdapterOfFavoriteManga: EntityDeletionOrUpdateAdapter<FavoriteManga>

  val __updateAdapterOfReaderSettings: EntityDeletionOrUpdateAdapter<ReaderSettings>

  val __updateAdapterOfCurrentManga: EntityDeletionOrUpdateAdapter<CurrentManga>

  val __updateAdapterOfNotifyUpdate: EntityDeletionOrUpdateAdapter<NotifyUpdate>

  val __updateAdapterOfSavedInst: EntityDeletionOrUpdateAdapter<SavedInst>

  /**
   * Shared delete statements: each is compiled once, lent out by acquire and handed back by
   * release. Every method that uses one releases it in a finally block, so the statement returns
   * even when the delete throws.
   */
  val __preparedStmtOfDeleteAllFavManga: SharedSQLiteStatement

  val __preparedStmtOfDeleteFavManga: SharedSQLiteStatement

  /**
   * A separate shared statement for the two-argument overload, which narrows the fav_manga delete
   * to one source as well as one name; keeping it apart lets both overloads hold their own
   * statement.
   */
  val __preparedStmtOfDeleteFavManga_1: SharedSQLiteStatement

  val __preparedStmtOfDeleteHistory: SharedSQLiteStatement

  val __preparedStmtOfDeleteCurrentRecent: SharedSQLiteStatement

  val __preparedStmtOfDeleteNotify: SharedSQLiteStatement

  val __preparedStmtOfDeleteDownload: SharedSQLiteStatement
  /**
   * Builds every adapter and statement against the same database; no SQL is executed during
   * construction, only when a DAO method first uses one of these objects.
   */
  init {
    this.__db = __db
    this.__insertionAdapterOfAllManga = object : EntityInsertionAdapter<AllManga>(__db) {
      // nullif(?, 0) turns an id of 0 into NULL; if id is the table's INTEGER PRIMARY KEY, SQLite
      // then picks the next row id, while a non-zero id such as 12 is written as given. With OR
      // IGNORE, an insert whose id already exists leaves the stored row untouched and reports
      // nothing.
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `all_manga` (`id`,`name`,`imgUrl`,`urlManga`,`source`) VALUES (nullif(?, 0),?,?,?,?)"

      // Bind positions follow the column list in createQuery: 1 id, 2 name, 3 imgUrl, 4 urlManga,
      // 5 source. A null string is bound with bindNull so the column holds SQL NULL; readers of
      // all_manga then fail on that NULL at their !! assertions.
      protected override fun bind(statement: SupportSQLiteStatement, value: AllManga) {
        // id is always bound, even when it is 0, because the nullif in the SQL, not this code,
        // decides whether it becomes NULL.
        statement.bindLong(1, value.id.toLong())
        val _tmpName: String? = value.name
        if (_tmpName == null) {
          statement.bindNull(2)
        } else {
          statement.bindString(2, _tmpName)
        }
        val _tmpImgUrl: String? = value.imgUrl
        if (_tmpImgUrl == null) {
          statement.bindNull(3)
        } else {
          statement.bindString(3, _tmpImgUrl)
        }
        val _tmpUrlManga: String? = value.urlManga
        if (_tmpUrlManga == null) {
          statement.bindNull(4)
        } else {
          statement.bindString(4, _tmpUrlManga)
        }
        val _tmpSource: String? = value.source
        if (_tmpSource == null) {
          statement.bindNull(5)
        } else {
          statement.bindString(5, _tmpSource)
        }
      }
    }
    // Same five-column layout and OR IGNORE rule as all_manga, aimed at popular_manga;
    // readPopularManga maps the columns back with the matching five-argument Popular constructor,
    // so the two must stay in step.
    this.__insertionAdapterOfPopular = object : EntityInsertionAdapter<Popular>(__db) {
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `popular_manga` (`id`,`name`,`imgUrl`,`urlManga`,`source`) VALUES (nullif(?, 0),?,?,?,?)"

      protected override fun bind(statement: SupportSQLiteStatement, value: Popular) {
        statement.bindLong(1, value.id.toLong())
        val _tmpName: String? = value.name
        if (_tmpName == null) {
          statement.bindNull(2)
        } else {
          statement.bindString(2, _tmpName)
        }
        val _tmpImgUrl: String? = value.imgUrl
        if (_tmpImgUrl == null) {
          statement.bindNull(3)
        } else {
          statement.bindString(3, _tmpImgUrl)
        }
        val _tmpUrlManga: String? = value.urlManga
        if (_tmpUrlManga == null) {
          statement.bindNull(4)
        } else {
          statement.bindString(4, _tmpUrlManga)
        }
        val _tmpSource: String? = value.source
        if (_tmpSource == null) {
          statement.bindNull(5)
        } else {
          statement.bindString(5, _tmpSource)
        }
      }
    }
    this.__insertionAdapterOfFavoriteManga = object : EntityInsertionAdapter<FavoriteManga>(__db) {
      // Eight placeholders in column order, with press stored as an integer flag and newChapter as
      // a plain number. An existing id makes OR IGNORE drop the new row, so changes to a stored
      // favourite need the update adapter instead.
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `fav_manga` (`id`,`press`,`collection`,`name`,`imgUrl`,`urlManga`,`newChapter`,`source`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

      protected override fun bind(statement: SupportSQLiteStatement, value: FavoriteManga) {
        statement.bindLong(1, value.id.toLong())
        // press becomes 1 for true and 0 for false; every reader turns it back with != 0, so any
        // non-zero stored value reads as true.
        val _tmp: Int = if (value.press) 1 else 0
        statement.bindLong(2, _tmp.toLong())
        val _tmpCollection: String? = value.collection
        if (_tmpCollection == null) {
          statement.bindNull(3)
        } else {
          statement.bindString(3, _tmpCollection)
        }
        val _tmpName: String? = value.name
        if (_tmpName == null) {
          statement.bindNull(4)
        } else {
          statement.bindString(4, _tmpName)
        }
        val _tmpImgUrl: String? = value.imgUrl
        if (_tmpImgUrl == null) {
          statement.bindNull(5)
        } else {
          statement.bindString(5, _tmpImgUrl)
        }
        val _tmpUrlManga: String? = value.urlManga
        if (_tmpUrlManga == null) {
          statement.bindNull(6)
        } else {
          statement.bindString(6, _tmpUrlManga)
        }
        // newChapter is bound as an integer with no null case; readFavManga and
        // readFavMangaByCollection sort on it in descending order.
        statement.bindLong(7, value.newChapter.toLong())
        val _tmpSource: String? = value.source
        if (_tmpSource == null) {
          statement.bindNull(8)
        } else {
          statement.bindString(8, _tmpSource)
        }
      }
    }
    this.__insertionAdapterOfSavedInst = object : EntityInsertionAdapter<SavedInst>(__db) {
      // OR REPLACE means an insert whose id is already present deletes that row and writes the new
      // one, so repeated addSave calls with the same id keep a single row. Unlike the other
      // tables, id is bound here without nullif, so an id of 0 is stored as 0.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `save_inst` (`id`,`source`) VALUES (?,?)"

      protected override fun bind(statement: SupportSQLiteStatement, value: SavedInst) {
        statement.bindLong(1, value.id.toLong())
        // The source is stored as its Gson JSON form
        val _tmp: String = Gson().toJson(value.source)
        // The JSON text is always bound as a string, never as NULL; readSave and readSaved decode
        // it through Converter.toSource and assert the result is non-null.
        statement.bindString(2, _tmp)
      }
    }
    this.__insertionAdapterOfHistorySearch = object : EntityInsertionAdapter<HistorySearch>(__db) {
      // OR REPLACE combined with nullif: an id of 0 is written as NULL, while a non-zero id that
      // already exists has its stored search text replaced. readHistory lists these rows by id in
      // descending order.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `history_search` (`id`,`history`) VALUES (nullif(?, 0),?)"

      protected override fun bind(statement: SupportSQLiteStatement, value: HistorySearch) {
        statement.bindLong(1, value.id.toLong())
        val _tmpHistory: String? = value.history
        if (_tmpHistory == null) {
          statement.bindNull(2)
        } else {
          statement.bindString(2, _tmpHistory)
        }
      }
    }
    this.__insertionAdapterOfCurrentManga = object : EntityInsertionAdapter<CurrentManga>(__db) {
      // Genre and chapter lists have no column type of their own, so both are flattened to strings
      // through the shared Converter before binding; the readers of current_manga split or parse
      // them back.
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `current_manga` (`id`,`desc`,`author`,`status`,`genre`,`chapters`,`fullName`,`source`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

      protected override fun bind(statement: SupportSQLiteStatement, value: CurrentManga) {
        statement.bindLong(1, value.id.toLong())
        val _tmpDesc: String? = value.desc
        if (_tmpDesc == null) {
          statement.bindNull(2)
        } else {
          statement.bindString(2, _tmpDesc)
        }
        val _tmpAuthor: String? = value.author
        if (_tmpAuthor == null) {
          statement.bindNull(3)
        } else {
          statement.bindString(3, _tmpAuthor)
        }
        val _tmpStatus: String? = value.status
        if (_tmpStatus == null) {
          statement.bindNull(4)
        } else {
          statement.bindString(4, _tmpStatus)
        }
        // fromList and fromChapterList return a non-null String, so positions 5 and 6 are never
        // bound as NULL; the readers call getString on these two columns without an isNull check.
        val _tmp: String = __converter.fromList(value.genre)
        statement.bindString(5, _tmp)
        val _tmp_1: String = __converter.fromChapterList(value.chapters)
        statement.bindString(6, _tmp_1)
        val _tmpFullName: String? = value.fullName
        if (_tmpFullName == null) {
          statement.bindNull(7)
        } else {
          statement.bindString(7, _tmpFullName)
        }
        val _tmpSource: String? = value.source
        if (_tmpSource == null) {
          statement.bindNull(8)
        } else {
          statement.bindString(8, _tmpSource)
        }
      }
    }
    this.__insertionAdapterOfReaderSettings = object : EntityInsertionAdapter<ReaderSettings>(__db) {
      // Ten placeholders: six flags stored as 0/1 integers and br as a floating-point value. OR
      // IGNORE keeps an existing row with the same id, so later changes to a stored setting go
      // through updateSettings.
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `reader_settings` (`id`,`name`,`source`,`webtoon`,`reversed`,`customBR`,`tapSwap`,`volumeSwap`,`volumeSwapInvert`,`br`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SupportSQLiteStatement, value: ReaderSettings) {
        statement.bindLong(1, value.id.toLong())
        val _tmpName: String? = value.name
        if (_tmpName == null) {
          statement.bindNull(2)
        } else {
          statement.bindString(2, _tmpName)
        }
        val _tmpSource: String? = value.source
        if (_tmpSource == null) {
          statement.bindNull(3)
        } else {
          statement.bindString(3, _tmpSource)
        }
        // Each flag maps true to 1 and false to 0, in the order webtoon, reversed, customBR,
        // tapSwap, volumeSwap, volumeSwapInvert at positions 4 to 9; readSettings reads them back
        // in the same order.
        val _tmp: Int = if (value.webtoon) 1 else 0
        statement.bindLong(4, _tmp.toLong())
        val _tmp_1: Int = if (value.reversed) 1 else 0
        statement.bindLong(5, _tmp_1.toLong())
        val _tmp_2: Int = if (value.customBR) 1 else 0
        statement.bindLong(6, _tmp_2.toLong())
        val _tmp_3: Int = if (value.tapSwap) 1 else 0
        statement.bindLong(7, _tmp_3.toLong())
        val _tmp_4: Int = if (value.volumeSwap) 1 else 0
        statement.bindLong(8, _tmp_4.toLong())
        val _tmp_5: Int = if (value.volumeSwapInvert) 1 else 0
        statement.bindLong(9, _tmp_5.toLong())
        // br is widened from Float to Double for binding, and readSettings narrows it back with
        // getFloat, so a value such as 0.75f comes back unchanged.
        statement.bindDouble(10, value.br.toDouble())
      }
    }
    this.__insertionAdapterOfRecentManga = object : EntityInsertionAdapter<RecentManga>(__db) {
      // OR REPLACE: a row whose id already exists is deleted and rewritten with all eight values,
      // so one addRecent call can refresh an entry's position, chapter and data together. An id of
      // 0 goes through nullif as in the other tables.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `recent_manga` (`id`,`position`,`imgUrl`,`urlManga`,`chapter`,`name`,`data`,`source`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

      protected override fun bind(statement: SupportSQLiteStatement, value: RecentManga) {
        statement.bindLong(1, value.id.toLong())
        // position is a plain integer; readCurrentRecent returns it for a name, and returns 0 when
        // no row matches.
        statement.bindLong(2, value.position.toLong())
        val _tmpImgUrl: String? = value.imgUrl
        if (_tmpImgUrl == null) {
          statement.bindNull(3)
        } else {
          statement.bindString(3, _tmpImgUrl)
        }
        val _tmpUrlManga: String? = value.urlManga
        if (_tmpUrlManga == null) {
          statement.bindNull(4)
        } else {
          statement.bindString(4, _tmpUrlManga)
        }
        val _tmpChapter: String? = value.chapter
        if (_tmpChapter == null) {
          statement.bindNull(5)
        } else {
          statement.bindString(5, _tmpChapter)
        }
        val _tmpName: String? = value.name
        if (_tmpName == null) {
          statement.bindNull(6)
        } else {
          statement.bindString(6, _tmpName)
        }
        // data is a Long bound directly with bindLong; readRecent and readRecentPage read it back
        // with getLong, so no precision is lost.
        statement.bindLong(7, value.data)
        val _tmpSource: String? = value.source
        if (_tmpSource == null) {
          statement.bindNull(8)
        } else {
          statement.bindString(8, _tmpSource)
        }
      }
    }
    this.__insertionAdapterOfNotifyUpdate = object : EntityInsertionAdapter<NotifyUpdate>(__db) {
      // OR REPLACE lets addNotifyUpdate overwrite an entry with the same id; readNotifyUpdate
      // later sorts these rows by number, highest first.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `notify_update` (`id`,`name`,`source`,`number`) VALUES (nullif(?, 0),?,?,?)"

      protected override fun bind(statement: SupportSQLiteStatement, value: NotifyUpdate) {
        statement.bindLong(1, value.id.toLong())
        val _tmpName: String? = value.name
        if (_tmpName == null) {
          statement.bindNull(2)
        } else {
          statement.bindString(2, _tmpName)
        }
        val _tmpSource: String? = value.source
        if (_tmpSource == null) {
          statement.bindNull(3)
        } else {
          statement.bindString(3, _tmpSource)
        }
        statement.bindLong(4, value.number.toLong())
      }
    }
    this.__insertionAdapterOfDownloadManga = object : EntityInsertionAdapter<DownloadManga>(__db) {
      // Same five columns and OR IGNORE rule as all_manga, so a second add with an existing id is
      // dropped; deleteDownload removes rows by name and source rather than by id.
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `download_manga` (`id`,`name`,`imgUrl`,`urlManga`,`source`) VALUES (nullif(?, 0),?,?,?,?)"

      protected override fun bind(statement: SupportSQLiteStatement, value: DownloadManga) {
        statement.bindLong(1, value.id.toLong())
        val _tmpName: String? = value.name
        if (_tmpName == null) {
          statement.bindNull(2)
        } else {
          statement.bindString(2, _tmpName)
        }
        val _tmpImgUrl: String? = value.imgUrl
        if (_tmpImgUrl == null) {
          statement.bindNull(3)
        } else {
          statement.bindString(3, _tmpImgUrl)
        }
        val _tmpUrlManga: String? = value.urlManga
        if (_tmpUrlManga == null) {
          statement.bindNull(4)
        } else {
          statement.bindString(4, _tmpUrlManga)
        }
        val _tmpSource: String? = value.source
        if (_tmpSource == null) {
          statement.bindNull(5)
        } else {
          statement.bindString(5, _tmpSource)
        }
      }
    }
    this.__updateAdapterOfAllManga = object : EntityDeletionOrUpdateAdapter<AllManga>(__db) {
      // Both SET id = ? and WHERE id = ? receive value.id, so the id itself never changes; the row
      // with that id gets the other four columns replaced, and when no row has that id nothing is
      // written. OR IGNORE skips an update that would break a constraint instead of raising an
      // error.
      protected override fun createQuery(): String =
          "UPDATE OR IGNORE `all_manga` SET `id` = ?,`name` = ?,`imgUrl` = ?,`urlManga` = ?,`source` = ? WHERE `id` = ?"

      protected override fun bind(statement: SupportSQLiteStatement, value: AllManga) {
        statement.bindLong(1, value.id.toLong())
        val _tmpName: String? = value.name
        if (_tmpName == null) {
          statement.bindNull(2)
        } else {
          statement.bindString(2, _tmpName)
        }
        val _tmpImgUrl: String? = value.imgUrl
        if (_tmpImgUrl == null) {
          statement.bindNull(3)
        } else {
          statement.bindString(3, _tmpImgUrl)
        }
        val _tmpUrlManga: String? = value.urlManga
        if (_tmpUrlManga == null) {
          statement.bindNull(4)
        } else {
          statement.bindString(4, _tmpUrlManga)
        }
        val _tmpSource: String? = value.source
        if (_tmpSource == null) {
          statement.bindNull(5)
        } else {
          statement.bindString(5, _tmpSource)
        }
        // Position 6 is the WHERE key; it comes after the five SET values in the query, so it must
        // be bound last.
        statement.bindLong(6, value.id.toLong())
      }
    }
    this.__updateAdapterOfFavoriteManga = object : EntityDeletionOrUpdateAdapter<FavoriteManga>(__db) {
      // Matches by id only, not by name and source, so the passed FavoriteManga must carry the id
      // stored in the table, for example one read back by searchFavManga; an object built with id
      // 0 changes nothing unless a row with id 0 exists.
      protected override fun createQuery(): String =
          "UPDATE OR IGNORE `fav_manga` SET `id` = ?,`press` = ?,`collection` = ?,`name` = ?,`imgUrl` = ?,`urlManga` = ?,`newChapter` = ?,`source` = ? WHERE `id` = ?"

      protected override fun bind(statement: SupportSQLiteStatement, value: FavoriteManga) {
        statement.bindLong(1, value.id.toLong())
        val _tmp: Int = if (value.press) 1 else 0
        statement.bindLong(2, _tmp.toLong())
        val _tmpCollection: String? = value.collection
        if (_tmpCollection == null) {
          statement.bindNull(3)
        } else {
          statement.bindString(3, _tmpCollection)
        }
        val _tmpName: String? = value.name
        if (_tmpName == null) {
          statement.bindNull(4)
        } else {
          statement.bindString(4, _tmpName)
        }
        val _tmpImgUrl: String? = value.imgUrl
        if (_tmpImgUrl == null) {
          statement.bindNull(5)
        } else {
          statement.bindString(5, _tmpImgUrl)
        }
        val _tmpUrlManga: String? = value.urlManga
        if (_tmpUrlManga == null) {
          statement.bindNull(6)
        } else {
          statement.bindString(6, _tmpUrlManga)
        }
        statement.bindLong(7, value.newChapter.toLong())
        val _tmpSource: String? = value.source
        if (_tmpSource == null) {
          statement.bindNull(8)
        } else {
          statement.bindString(8, _tmpSource)
        }
        // Position 9 is the WHERE key; positions 1 to 8 mirror the insert adapter's bind exactly.
        statement.bindLong(9, value.id.toLong())
      }
    }
    this.__updateAdapterOfReaderSettings = object : EntityDeletionOrUpdateAdapter<ReaderSettings>(__db) {
      // Rewrites all ten columns of the row with the given id; flags are turned into 0/1 and br
      // into a Double exactly as in the insert adapter.
      protected override fun createQuery(): String =
          "UPDATE OR IGNORE `reader_settings` SET `id` = ?,`name` = ?,`source` = ?,`webtoon` = ?,`reversed` = ?,`customBR` = ?,`tapSwap` = ?,`volumeSwap` = ?,`volumeSwapInvert` = ?,`br` = ? WHERE `id` = ?"

      protected override fun bind(statement: SupportSQLiteStatement, value: ReaderSettings) {
        statement.bindLong(1, value.id.toLong())
        val _tmpName: String? = value.name
        if (_tmpName == null) {
          statement.bindNull(2)
        } else {
          statement.bindString(2, _tmpName)
        }
        val _tmpSource: String? = value.source
        if (_tmpSource == null) {
          statement.bindNull(3)
        } else {
          statement.bindString(3, _tmpSource)
        }
        val _tmp: Int = if (value.webtoon) 1 else 0
        statement.bindLong(4, _tmp.toLong())
        val _tmp_1: Int = if (value.reversed) 1 else 0
        statement.bindLong(5, _tmp_1.toLong())
        val _tmp_2: Int = if (value.customBR) 1 else 0
        statement.bindLong(6, _tmp_2.toLong())
        val _tmp_3: Int = if (value.tapSwap) 1 else 0
        statement.bindLong(7, _tmp_3.toLong())
        val _tmp_4: Int = if (value.volumeSwap) 1 else 0
        statement.bindLong(8, _tmp_4.toLong())
        val _tmp_5: Int = if (value.volumeSwapInvert) 1 else 0
        statement.bindLong(9, _tmp_5.toLong())
        statement.bindDouble(10, value.br.toDouble())
        // Position 11 is the WHERE key, bound after the ten SET values.
        statement.bindLong(11, value.id.toLong())
      }
    }
    this.__updateAdapterOfCurrentManga = object : EntityDeletionOrUpdateAdapter<CurrentManga>(__db) {
      // genre and chapters are re-serialized from the lists through the shared Converter on every
      // update, so the stored strings are rebuilt whole rather than patched.
      protected override fun createQuery(): String =
          "UPDATE OR IGNORE `current_manga` SET `id` = ?,`desc` = ?,`author` = ?,`status` = ?,`genre` = ?,`chapters` = ?,`fullName` = ?,`source` = ? WHERE `id` = ?"

      protected override fun bind(statement: SupportSQLiteStatement, value: CurrentManga) {
        statement.bindLong(1, value.id.toLong())
        val _tmpDesc: String? = value.desc
        if (_tmpDesc == null) {
          statement.bindNull(2)
        } else {
          statement.bindString(2, _tmpDesc)
        }
        val _tmpAuthor: String? = value.author
        if (_tmpAuthor == null) {
          statement.bindNull(3)
        } else {
          statement.bindString(3, _tmpAuthor)
        }
        val _tmpStatus: String? = value.status
        if (_tmpStatus == null) {
          statement.bindNull(4)
        } else {
          statement.bindString(4, _tmpStatus)
        }
        val _tmp: String = __converter.fromList(value.genre)
        statement.bindString(5, _tmp)
        val _tmp_1: String = __converter.fromChapterList(value.chapters)
        statement.bindString(6, _tmp_1)
        val _tmpFullName: String? = value.fullName
        if (_tmpFullName == null) {
          statement.bindNull(7)
        } else {
          statement.bindString(7, _tmpFullName)
        }
        val _tmpSource: String? = value.source
        if (_tmpSource == null) {
          statement.bindNull(8)
        } else {
          statement.bindString(8, _tmpSource)
        }
        statement.bindLong(9, value.id.toLong())
      }
    }
    this.__updateAdapterOfNotifyUpdate = object : EntityDeletionOrUpdateAdapter<NotifyUpdate>(__db) {
      // Replaces name, source and number for the row with this id; position 5 carries the WHERE
      // key.
      protected override fun createQuery(): String =
          "UPDATE OR IGNORE `notify_update` SET `id` = ?,`name` = ?,`source` = ?,`number` = ? WHERE `id` = ?"

      protected override fun bind(statement: SupportSQLiteStatement, value: NotifyUpdate) {
        statement.bindLong(1, value.id.toLong())
        val _tmpName: String? = value.name
        if (_tmpName == null) {
          statement.bindNull(2)
        } else {
          statement.bindString(2, _tmpName)
        }
        val _tmpSource: String? = value.source
        if (_tmpSource == null) {
          statement.bindNull(3)
        } else {
          statement.bindString(3, _tmpSource)
        }
        statement.bindLong(4, value.number.toLong())
        statement.bindLong(5, value.id.toLong())
      }
    }
    this.__updateAdapterOfSavedInst = object : EntityDeletionOrUpdateAdapter<SavedInst>(__db) {
      // The JSON for source is rebuilt with Gson on every update; position 3 carries the WHERE
      // key.
      protected override fun createQuery(): String =
          "UPDATE OR IGNORE `save_inst` SET `id` = ?,`source` = ? WHERE `id` = ?"

      protected override fun bind(statement: SupportSQLiteStatement, value: SavedInst) {
        statement.bindLong(1, value.id.toLong())
        // The source is stored as its Gson JSON form
        val _tmp: String = Gson().toJson(value.source)
        statement.bindString(2, _tmp)
        statement.bindLong(3, value.id.toLong())
      }
    }
    this.__preparedStmtOfDeleteAllFavManga = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        // No WHERE clause: every favourite row is removed, whatever its collection or source.
        val _query: String = "DELETE FROM fav_manga"
        return _query
      }
    }
    this.__preparedStmtOfDeleteFavManga = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        // Matches by name alone, so the same title stored under two sources loses both rows.
        val _query: String = "DELETE FROM fav_manga WHERE name = ?"
        return _query
      }
    }
    this.__preparedStmtOfDeleteFavManga_1 = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        // Adds source to the match, so only the favourite from that one source is removed.
        val _query: String = "DELETE FROM fav_manga WHERE name = ? AND source = ?"
        return _query
      }
    }
    this.__preparedStmtOfDeleteHistory = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        // No WHERE clause: the whole search history is cleared at once.
        val _query: String = "DELETE FROM history_search"
        return _query
      }
    }
    this.__preparedStmtOfDeleteCurrentRecent = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        // Removes recent_manga entries for one name and source; a NULL argument matches nothing,
        // because name = NULL is never true in SQL.
        val _query: String = "DELETE FROM recent_manga WHERE name = ? AND source = ?"
        return _query
      }
    }
    this.__preparedStmtOfDeleteNotify = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        // Same name-and-source match on notify_update; a null argument deletes nothing.
        val _query: String = "DELETE FROM notify_update WHERE name = ? AND source = ?"
        return _query
      }
    }
    this.__preparedStmtOfDeleteDownload = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        // Same name-and-source match on download_manga; a null argument deletes nothing.
        val _query: String = "DELETE FROM download_manga WHERE name = ? AND source = ?"
        return _query
      }
    }
  }

  /**
   * CoroutinesRoom.execute suspends the caller and runs the callable on Room's executor with
   * inTransaction set to true. Inside it, setTransactionSuccessful is reached only when insert
   * returns normally, so an exception skips it and endTransaction in finally rolls the insert
   * back.
   */
  public override suspend fun addAllManga(allManga: AllManga): Unit = CoroutinesRoom.execute(__db,
      true, object : Callable<Unit> {
    public override fun call() {
      __db.beginTransaction()
      try {
        // insert returns nothing here, so a row dropped by OR IGNORE is not reported to the
        // caller.
        __insertionAdapterOfAllManga.insert(allManga)
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    }
  })

  /**
   * Same transaction pattern; genre and chapters are converted by the adapter's bind inside this
   * transaction, so a Converter failure aborts the insert and rolls it back.
   */
  public override suspend fun addCurrentManga(currentManga: CurrentManga): Unit =
      CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
    public override fun call() {
      __db.beginTransaction()
      try {
        __insertionAdapterOfCurrentManga.insert(currentManga)
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    }
  })

  /**
   * Inserts one download entry; a row whose id already exists is kept and the new one dropped,
   * following the adapter's OR IGNORE rule.
   */
  public override suspend fun addDownloadManga(downloadManga: DownloadManga): Unit =
      CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
    public override fun call() {
      __db.beginTransaction()
      try {
        __insertionAdapterOfDownloadManga.insert(downloadManga)
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    }
  })

  /**
   * Inserts a favourite; an existing id keeps the stored row, so press, collection or newChapter
   * on a stored favourite only change through updateFavManga.
   */
  public override suspend fun addFavManga(manga: FavoriteManga): Unit = CoroutinesRoom.execute(__db,
      true, object : Callable<Unit> {
    public override fun call() {
      __db.beginTransaction()
      try {
        __insertionAdapterOfFavoriteManga.insert(manga)
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    }
  })

  /**
   * Uses the REPLACE adapter, so re-adding a search whose id is already present overwrites its
   * stored text instead of being ignored.
   */
  public override suspend fun addHistory(historySearch: HistorySearch): Unit =
      CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
    public override fun call() {
      __db.beginTransaction()
      try {
        __insertionAdapterOfHistorySearch.insert(historySearch)
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    }
  })

  /**
   * Uses the REPLACE adapter: an entry with an existing id is rewritten with the new name, source
   * and number.
   */
  public override suspend fun addNotifyUpdate(notifyUpdate: NotifyUpdate): Unit =
      CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
    public override fun call() {
      __db.beginTransaction()
      try {
        __insertionAdapterOfNotifyUpdate.insert(notifyUpdate)
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    }
  })

  /**
   * Inserts into popular_manga with OR IGNORE, so an existing id keeps its stored row.
   */
  public override suspend fun addPopularManga(popular: Popular): Unit = CoroutinesRoom.execute(__db,
      true, object : Callable<Unit> {
    public override fun call() {
      __db.beginTransaction()
      try {
        __insertionAdapterOfPopular.insert(popular)
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    }
  })

  /**
   * Uses the REPLACE adapter, so adding a recent entry with an existing id rewrites all of its
   * columns in one transaction.
   */
  public override suspend fun addRecent(recentManga: RecentManga): Unit =
      CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
    public override fun call() {
      __db.beginTransaction()
      try {
        __insertionAdapterOfRecentManga.insert(recentManga)
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    }
  })

  /**
   * Uses the REPLACE adapter; with the same id each time, save_inst keeps one row holding the
   * latest source JSON.
   */
  public override suspend fun addSave(savedInst: SavedInst): Unit = CoroutinesRoom.execute(__db,
      true, object : Callable<Unit> {
    public override fun call() {
      __db.beginTransaction()
      try {
        __insertionAdapterOfSavedInst.insert(savedInst)
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    }
  })

  /**
   * Inserts reader settings with OR IGNORE, so a row with an existing id keeps its old flags and
   * br.
   */
  public override suspend fun addSettings(readerSettings: ReaderSettings): Unit =
      CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
    public override fun call() {
      __db.beginTransaction()
      try {
        __insertionAdapterOfReaderSettings.insert(readerSettings)
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    }
  })

  /**
   * Blocking delete on the calling thread. Order matters: the shared statement is acquired before
   * the transaction, and in finally the transaction ends before the statement is released, so it
   * is returned even if the delete fails.
   */
  public override fun deleteAllFavManga() {
    // Room throws here if this blocking call is made from a coroutine context inherited from a
    // suspending transaction, which this call would not join.
    __db.assertNotSuspendingTransaction()
    val _stmt: SupportSQLiteStatement = __preparedStmtOfDeleteAllFavManga.acquire()
    __db.beginTransaction()
    try {
      // executeUpdateDelete returns the number of deleted rows; the count is dropped, so callers
      // cannot tell whether anything was removed.
      _stmt.executeUpdateDelete()
      __db.setTransactionSuccessful()
    } finally {
      __db.endTransaction()
      __preparedStmtOfDeleteAllFavManga.release(_stmt)
    }
  }

  /**
   * Binds name then source in the order of the two placeholders; a null for either is bound as
   * NULL, and since = NULL never matches, the call then deletes nothing.
   */
  public override fun deleteCurrentRecent(name: String?, source: String?) {
    __db.assertNotSuspendingTransaction()
    val _stmt: SupportSQLiteStatement = __preparedStmtOfDeleteCurrentRecent.acquire()
    var _argIndex: Int = 1
    if (name == null) {
      _stmt.bindNull(_argIndex)
    } else {
      _stmt.bindString(_argIndex, name)
    }
    _argIndex = 2
    if (source == null) {
      _stmt.bindNull(_argIndex)
    } else {
      _stmt.bindString(_argIndex, source)
    }
    __db.beginTransaction()
    try {
      _stmt.executeUpdateDelete()
      __db.setTransactionSuccessful()
    } finally {
      __db.endTransaction()
      __preparedStmtOfDeleteCurrentRecent.release(_stmt)
    }
  }

  /**
   * Removes download_manga rows with this exact name and source, using the same bind order and
   * acquire, transaction, release sequence as deleteCurrentRecent.
   */
  public override fun deleteDownload(name: String?, source: String?) {
    __db.assertNotSuspendingTransaction()
    val _stmt: SupportSQLiteStatement = __preparedStmtOfDeleteDownload.acquire()
    var _argIndex: Int = 1
    if (name == null) {
      _stmt.bindNull(_argIndex)
    } else {
      _stmt.bindString(_argIndex, name)
    }
    _argIndex = 2
    if (source == null) {
      _stmt.bindNull(_argIndex)
    } else {
      _stmt.bindString(_argIndex, source)
    }
    __db.beginTransaction()
    try {
      _stmt.executeUpdateDelete()
      __db.setTransactionSuccessful()
    } finally {
      __db.endTransaction()
      __preparedStmtOfDeleteDownload.release(_stmt)
    }
  }

  /**
   * Deletes every favourite with this exact name across all sources; a null name matches no row
   * and leaves the table unchanged.
   */
  public override fun deleteFavManga(name: String?) {
    __db.assertNotSuspendingTransaction()
    val _stmt: SupportSQLiteStatement = __preparedStmtOfDeleteFavManga.acquire()
    var _argIndex: Int = 1
    if (name == null) {
      _stmt.bindNull(_argIndex)
    } else {
      _stmt.bindString(_argIndex, name)
    }
    __db.beginTransaction()
    try {
      _stmt.executeUpdateDelete()
      __db.setTransactionSuccessful()
    } finally {
      __db.endTransaction()
      __preparedStmtOfDeleteFavManga.release(_stmt)
    }
  }

  /**
   * Blocking delete of the favourite with this name in this source.
   */
  public override fun deleteFavManga(name: String?, source: String?) {
    // This overload uses its own shared statement, separate from the one-argument version's, so
    // each can be acquired and released independently.
    __db.assertNotSuspendingTransaction()
    val _stmt: SupportSQLiteStatement = __preparedStmtOfDeleteFavManga_1.acquire()
    var _argIndex: Int = 1
    if (name == null) {
      _stmt.bindNull(_argIndex)
    } else {
      _stmt.bindString(_argIndex, name)
    }
    _argIndex = 2
    if (source == null) {
      _stmt.bindNull(_argIndex)
    } else {
      _stmt.bindString(_argIndex, source)
    }
    __db.beginTransaction()
    try {
      _stmt.executeUpdateDelete()
      __db.setTransactionSuccessful()
    } finally {
      __db.endTransaction()
      __preparedStmtOfDeleteFavManga_1.release(_stmt)
    }
  }

  /**
   * Clears all search history in one transaction; readHistory observers get an empty list
   * afterwards.
   */
  public override fun deleteHistory() {
    __db.assertNotSuspendingTransaction()
    val _stmt: SupportSQLiteStatement = __preparedStmtOfDeleteHistory.acquire()
    __db.beginTransaction()
    try {
      _stmt.executeUpdateDelete()
      __db.setTransactionSuccessful()
    } finally {
      __db.endTransaction()
      __preparedStmtOfDeleteHistory.release(_stmt)
    }
  }

  /**
   * Removes notify_update rows for one name and source; other sources' entries under the same name
   * stay.
   */
  public override fun deleteNotify(name: String?, source: String?) {
    __db.assertNotSuspendingTransaction()
    val _stmt: SupportSQLiteStatement = __preparedStmtOfDeleteNotify.acquire()
    var _argIndex: Int = 1
    if (name == null) {
      _stmt.bindNull(_argIndex)
    } else {
      _stmt.bindString(_argIndex, name)
    }
    _argIndex = 2
    if (source == null) {
      _stmt.bindNull(_argIndex)
    } else {
      _stmt.bindString(_argIndex, source)
    }
    __db.beginTransaction()
    try {
      _stmt.executeUpdateDelete()
      __db.setTransactionSuccessful()
    } finally {
      __db.endTransaction()
      __preparedStmtOfDeleteNotify.release(_stmt)
    }
  }

  /**
   * Contains match: with name "One", rows named "One Piece" and "Someone" in that source both
   * qualify. Only the first row the cursor returns is mapped, and with no ORDER BY which of
   * several matches that is is not fixed. SQLite's LIKE ignores ASCII case by default, and % or _
   * inside name act as wildcards.
   */
  public override fun mangaSearch(name: String?, source: String?): AllManga? {
    val _sql: String =
        "SELECT * FROM all_manga WHERE name LIKE '%' || ? || '%' AND source = ?"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 2)
    var _argIndex: Int = 1
    // A null name makes '%' || NULL || '%' NULL, so LIKE matches no row and the method returns
    // null.
    if (name == null) {
      _statement.bindNull(_argIndex)
    } else {
      _statement.bindString(_argIndex, name)
    }
    _argIndex = 2
    if (source == null) {
      _statement.bindNull(_argIndex)
    } else {
      _statement.bindString(_argIndex, source)
    }
    __db.assertNotSuspendingTransaction()
    // DBUtil.query runs on the calling thread; false skips copying the cursor and null means no
    // cancellation signal is attached.
    val _cursor: Cursor = DBUtil.query(__db, _statement, false, null)
    try {
      // Each column index is looked up by name once before any row is read; getColumnIndexOrThrow
      // throws if the SELECT * result lacks that column.
      val _cursorIndexOfId: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "id")
      val _cursorIndexOfName: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "name")
      val _cursorIndexOfImgUrl: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "imgUrl")
      val _cursorIndexOfUrlManga: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "urlManga")
      val _cursorIndexOfSource: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "source")
      // moveToFirst returns false on an empty result, which is the only path that yields null.
      val _result: AllManga?
      if (_cursor.moveToFirst()) {
        val _tmpId: Int
        _tmpId = _cursor.getInt(_cursorIndexOfId)
        val _tmpName: String?
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName)
        }
        val _tmpImgUrl: String?
        if (_cursor.isNull(_cursorIndexOfImgUrl)) {
          _tmpImgUrl = null
        } else {
          _tmpImgUrl = _cursor.getString(_cursorIndexOfImgUrl)
        }
        val _tmpUrlManga: String?
        if (_cursor.isNull(_cursorIndexOfUrlManga)) {
          _tmpUrlManga = null
        } else {
          _tmpUrlManga = _cursor.getString(_cursorIndexOfUrlManga)
        }
        val _tmpSource: String?
        if (_cursor.isNull(_cursorIndexOfSource)) {
          _tmpSource = null
        } else {
          _tmpSource = _cursor.getString(_cursorIndexOfSource)
        }
        // Each !! assumes its column is not NULL; a stored NULL in name, imgUrl, urlManga or
        // source throws NullPointerException here instead of returning a partial AllManga.
        _result = AllManga(_tmpId, _tmpName!!, _tmpImgUrl!!, _tmpUrlManga!!, _tmpSource!!)
      } else {
        _result = null
      }
      // The cursor is closed and the pooled query released in finally, so both happen on return
      // and on an exception.
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * Blocking counterpart of readAllManga with the same query: rows of one source in ascending id
   * order, returned once as a list. A null source matches no row and gives an empty list.
   */
  public override fun readAll(source: String?): List<AllManga> {
    val _sql: String = "SELECT * FROM all_manga WHERE source = ? ORDER BY id"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 1)
    var _argIndex: Int = 1
    if (source == null) {
      _statement.bindNull(_argIndex)
    } else {
      _statement.bindString(_argIndex, source)
    }
    __db.assertNotSuspendingTransaction()
    val _cursor: Cursor = DBUtil.query(__db, _statement, false, null)
    try {
      val _cursorIndexOfId: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "id")
      val _cursorIndexOfName: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "name")
      val _cursorIndexOfImgUrl: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "imgUrl")
      val _cursorIndexOfUrlManga: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "urlManga")
      val _cursorIndexOfSource: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "source")
      // getCount sizes the list exactly; the loop then steps with moveToNext, which starts before
      // the first row, so no row is skipped.
      val _result: MutableList<AllManga> = ArrayList<AllManga>(_cursor.getCount())
      while (_cursor.moveToNext()) {
        val _item: AllManga
        val _tmpId: Int
        _tmpId = _cursor.getInt(_cursorIndexOfId)
        val _tmpName: String?
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName)
        }
        val _tmpImgUrl: String?
        if (_cursor.isNull(_cursorIndexOfImgUrl)) {
          _tmpImgUrl = null
        } else {
          _tmpImgUrl = _cursor.getString(_cursorIndexOfImgUrl)
        }
        val _tmpUrlManga: String?
        if (_cursor.isNull(_cursorIndexOfUrlManga)) {
          _tmpUrlManga = null
        } else {
          _tmpUrlManga = _cursor.getString(_cursorIndexOfUrlManga)
        }
        val _tmpSource: String?
        if (_cursor.isNull(_cursorIndexOfSource)) {
          _tmpSource = null
        } else {
          _tmpSource = _cursor.getString(_cursorIndexOfSource)
        }
        // Same !! rule as mangaSearch: one NULL column in any row fails the whole read, not just
        // that row.
        _item = AllManga(_tmpId, _tmpName!!, _tmpImgUrl!!, _tmpUrlManga!!, _tmpSource!!)
        _result.add(_item)
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * Returns LiveData that re-runs call whenever all_manga changes while it is observed. The bound
   * statement is kept for those repeated runs and only released when the callable is finalized;
   * false marks the query as not run inside a transaction.
   */
  public override fun readAllManga(source: String?): LiveData<List<AllManga>> {
    val _sql: String = "SELECT * FROM all_manga WHERE source = ? ORDER BY id"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 1)
    var _argIndex: Int = 1
    if (source == null) {
      _statement.bindNull(_argIndex)
    } else {
      _statement.bindString(_argIndex, source)
    }
    // Listing only all_manga means writes to other tables never trigger a refresh of this list.
    return __db.getInvalidationTracker().createLiveData(arrayOf("all_manga"), false,
        object : Callable<List<AllManga>> {
      // Release is tied to garbage collection because call may run many times; releasing after the
      // first run would return the bound query to the pool while the LiveData still needs it.
      protected fun finalize() {
        _statement.release()
      }

      public override fun call(): List<AllManga> {
        // No assertNotSuspendingTransaction here: call runs on Room's query executor when the
        // LiveData is active, not on the caller's thread. The cursor is closed in finally, but the
        // statement stays bound for the next run.
        val _cursor: Cursor = DBUtil.query(__db, _statement, false, null)
        try {
          val _cursorIndexOfId: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfName: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "name")
          val _cursorIndexOfImgUrl: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "imgUrl")
          val _cursorIndexOfUrlManga: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "urlManga")
          val _cursorIndexOfSource: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "source")
          val _result: MutableList<AllManga> = ArrayList<AllManga>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: AllManga
            val _tmpId: Int
            _tmpId = _cursor.getInt(_cursorIndexOfId)
            val _tmpName: String?
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName)
            }
            val _tmpImgUrl: String?
            if (_cursor.isNull(_cursorIndexOfImgUrl)) {
              _tmpImgUrl = null
            } else {
              _tmpImgUrl = _cursor.getString(_cursorIndexOfImgUrl)
            }
            val _tmpUrlManga: String?
            if (_cursor.isNull(_cursorIndexOfUrlManga)) {
              _tmpUrlManga = null
            } else {
              _tmpUrlManga = _cursor.getString(_cursorIndexOfUrlManga)
            }
            val _tmpSource: String?
            if (_cursor.isNull(_cursorIndexOfSource)) {
              _tmpSource = null
            } else {
              _tmpSource = _cursor.getString(_cursorIndexOfSource)
            }
            // A NULL in any of the four string columns throws inside call, so that refresh of the
            // LiveData fails instead of emitting a list.
            _item = AllManga(_tmpId, _tmpName!!, _tmpImgUrl!!, _tmpUrlManga!!, _tmpSource!!)
            _result.add(_item)
          }
          return _result
        } finally {
          _cursor.close()
        }
      }
    })
  }

  /**
   * Finds a current_manga row whose fullName contains name within one source; for example name
   * "Berserk" matches a fullName "Berserk Deluxe". Only the first match is returned, and a null
   * name or source returns null.
   */
  public override fun readCurrent(name: String?, source: String?): CurrentManga? {
    val _sql: String =
        "SELECT * FROM current_manga WHERE fullName LIKE '%' || ? || '%' AND source = ?"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 2)
    var _argIndex: Int = 1
    if (name == null) {
      _statement.bindNull(_argIndex)
    } else {
      _statement.bindString(_argIndex, name)
    }
    _argIndex = 2
    if (source == null) {
      _statement.bindNull(_argIndex)
    } else {
      _statement.bindString(_argIndex, source)
    }
    __db.assertNotSuspendingTransaction()
    val _cursor: Cursor = DBUtil.query(__db, _statement, false, null)
    try {
      val _cursorIndexOfId: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "id")
      val _cursorIndexOfDesc: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "desc")
      val _cursorIndexOfAuthor: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "author")
      val _cursorIndexOfStatus: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "status")
      val _cursorIndexOfGenre: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "genre")
      val _cursorIndexOfChapters: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "chapters")
      val _cursorIndexOfFullName: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "fullName")
      val _cursorIndexOfSource: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "source")
      // Eight column indexes are resolved up front; the genre and chapters columns are the only
      // ones read without an isNull check.
      val _result: CurrentManga?
      if (_cursor.moveToFirst()) {
        val _tmpId: Int
        _tmpId = _cursor.getInt(_cursorIndexOfId)
        val _tmpDesc: String?
        if (_cursor.isNull(_cursorIndexOfDesc)) {
          _tmpDesc = null
        } else {
          _tmpDesc = _cursor.getString(_cursorIndexOfDesc)
        }
        val _tmpAuthor: String?
        if (_cursor.isNull(_cursorIndexOfAuthor)) {
          _tmpAuthor = null
        } else {
          _tmpAuthor = _cursor.getString(_cursorIndexOfAuthor)
        }
        val _tmpStatus: String?
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmpStatus = null
        } else {
          _tmpStatus = _cursor.getString(_cursorIndexOfStatus)
        }
        val _tmp: String
        // genre is read without an isNull check, since both write adapters always bind a string in
        // that column.
        _tmp = _cursor.getString(_cursorIndexOfGenre)
        // Genres are stored as one string joined with '@'
        val _tmpGenre: List<String>
        // split keeps every piece, so "Action@Drama" becomes [Action, Drama], while an empty
        // string becomes a one-element list holding an empty string, not an empty list.
        _tmpGenre = _tmp.split("@")
        val _tmp_1: String
        _tmp_1 = _cursor.getString(_cursorIndexOfChapters)
        val _tmpChapters: List<Chapter>
        // toChapterList parses the chapters string back into Chapter objects through the same
        // Converter that serialized them on write.
        _tmpChapters = __converter.toChapterList(_tmp_1)
        val _tmpFullName: String?
        if (_cursor.isNull(_cursorIndexOfFullName)) {
          _tmpFullName = null
        } else {
          _tmpFullName = _cursor.getString(_cursorIndexOfFullName)
        }
        val _tmpSource: String?
        if (_cursor.isNull(_cursorIndexOfSource)) {
          _tmpSource = null
        } else {
          _tmpSource = _cursor.getString(_cursorIndexOfSource)
        }
        // desc, author, status, fullName and source all pass through !!, so a NULL in any of them
        // throws rather than returning a CurrentManga.
        _result = CurrentManga(_tmpId, _tmpDesc!!, _tmpAuthor!!, _tmpStatus!!, _tmpGenre, _tmpChapters,
            _tmpFullName!!, _tmpSource!!)
      } else {
        _result = null
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * Emits null when no favourite has this name and source, true when press is non-zero and false
   * when it is 0; a row with press 1 gives true. Observers are refreshed after any write to
   * fav_manga, including writes to other favourites.
   */
  public override fun readCurrentFavManga(name: String?, source: String?): LiveData<Boolean?> {
    val _sql: String = "SELECT press FROM fav_manga WHERE name = ? AND source = ?"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 2)
    var _argIndex: Int = 1
    if (name == null) {
      _statement.bindNull(_argIndex)
    } else {
      _statement.bindString(_argIndex, name)
    }
    _argIndex = 2
    if (source == null) {
      _statement.bindNull(_argIndex)
    } else {
      _statement.bindString(_argIndex, source)
    }
    return __db.getInvalidationTracker().createLiveData(arrayOf("fav_manga"), false,
        object : Callable<Boolean?> {
      protected fun finalize() {
        _statement.release()
      }

      public override fun call(): Boolean? {
        val _cursor: Cursor = DBUtil.query(__db, _statement, false, null)
        try {
          val _result: Boolean?
          if (_cursor.moveToFirst()) {
            // press is checked for NULL here, unlike the full-row readers, so a NULL press yields
            // null rather than false.
            val _tmp: Int?
            if (_cursor.isNull(0)) {
              _tmp = null
            } else {
              _tmp = _cursor.getInt(0)
            }
            val _tmp_1: Int?
            _tmp_1 = _tmp
            // Worked cases: press 0 gives false, press 1 gives true, a NULL press gives null.
            _result = if (_tmp_1 == null) null else _tmp_1 != 0
          } else {
            _result = null
          }
          return _result
        } finally {
          _cursor.close()
        }
      }
    })
  }

  /**
   * Observable form of readCurrent with the same substring match on fullName, re-queried on each
   * change to current_manga while observed.
   */
  public override fun readCurrentManga(name: String?, source: String?): LiveData<CurrentManga?> {
    val _sql: String =
        "SELECT * FROM current_manga WHERE fullName LIKE '%' || ? || '%' AND source = ?"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 2)
    var _argIndex: Int = 1
    if (name == null) {
      _statement.bindNull(_argIndex)
    } else {
      _statement.bindString(_argIndex, name)
    }
    _argIndex = 2
    if (source == null) {
      _statement.bindNull(_argIndex)
    } else {
      _statement.bindString(_argIndex, source)
    }
    return __db.getInvalidationTracker().createLiveData(arrayOf("current_manga"), false,
        object : Callable<CurrentManga?> {
      protected fun finalize() {
        _statement.release()
      }

      public override fun call(): CurrentManga? {
        val _cursor: Cursor = DBUtil.query(__db, _statement, false, null)
        try {
          val _cursorIndexOfId: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfDesc: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "desc")
          val _cursorIndexOfAuthor: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "author")
          val _cursorIndexOfStatus: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "status")
          val _cursorIndexOfGenre: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "genre")
          val _cursorIndexOfChapters: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "chapters")
          val _cursorIndexOfFullName: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "fullName")
          val _cursorIndexOfSource: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "source")
          val _result: CurrentManga?
          if (_cursor.moveToFirst()) {
            val _tmpId: Int
            _tmpId = _cursor.getInt(_cursorIndexOfId)
            val _tmpDesc: String?
            if (_cursor.isNull(_cursorIndexOfDesc)) {
              _tmpDesc = null
            } else {
              _tmpDesc = _cursor.getString(_cursorIndexOfDesc)
            }
            val _tmpAuthor: String?
            if (_cursor.isNull(_cursorIndexOfAuthor)) {
              _tmpAuthor = null
            } else {
              _tmpAuthor = _cursor.getString(_cursorIndexOfAuthor)
            }
            val _tmpStatus: String?
            if (_cursor.isNull(_cursorIndexOfStatus)) {
              _tmpStatus = null
            } else {
              _tmpStatus = _cursor.getString(_cursorIndexOfStatus)
            }
            val _tmp: String
            _tmp = _cursor.getString(_cursorIndexOfGenre)
            // Genres are stored as one string joined with '@'
            val _tmpGenre: List<String>
            _tmpGenre = _tmp.split("@")
            val _tmp_1: String
            _tmp_1 = _cursor.getString(_cursorIndexOfChapters)
            val _tmpChapters: List<Chapter>
            _tmpChapters = __converter.toChapterList(_tmp_1)
            val _tmpFullName: String?
            if (_cursor.isNull(_cursorIndexOfFullName)) {
              _tmpFullName = null
            } else {
              _tmpFullName = _cursor.getString(_cursorIndexOfFullName)
            }
            val _tmpSource: String?
            if (_cursor.isNull(_cursorIndexOfSource)) {
              _tmpSource = null
            } else {
              _tmpSource = _cursor.getString(_cursorIndexOfSource)
            }
            _result = CurrentManga(_tmpId, _tmpDesc!!, _tmpAuthor!!, _tmpStatus!!, _tmpGenre, _tmpChapters,
                _tmpFullName!!, _tmpSource!!)
          } else {
            _result = null
          }
          return _result
        } finally {
          _cursor.close()
        }
      }
    })
  }

  /**
   * Returns the saved position for a recent entry by name alone, ignoring source, so the first row
   * wins when the name exists under several sources. It returns 0 when there is no row, so a
   * stored position of 0 and a missing entry look the same to the caller.
   */
  public override fun readCurrentRecent(name: String?): Int {
    val _sql: String = "SELECT position FROM recent_manga WHERE name = ?"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 1)
    var _argIndex: Int = 1
    if (name == null) {
      _statement.bindNull(_argIndex)
    } else {
      _statement.bindString(_argIndex, name)
    }
    __db.assertNotSuspendingTransaction()
    val _cursor: Cursor = DBUtil.query(__db, _statement, false, null)
    try {
      val _result: Int
      // Column 0 is position, the only column the query selects.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0)
      } else {
        _result = 0
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * Lists every download row with no ORDER BY, so the order is whatever SQLite returns; the list
   * is rebuilt after each write to download_manga.
   */
  public override fun readDownload(): LiveData<List<DownloadManga>> {
    val _sql: String = "SELECT * FROM download_manga"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 0)
    return __db.getInvalidationTracker().createLiveData(arrayOf("download_manga"), false,
        object : Callable<List<DownloadManga>> {
      protected fun finalize() {
        _statement.release()
      }

      public override fun call(): List<DownloadManga> {
        val _cursor: Cursor = DBUtil.query(__db, _statement, false, null)
        try {
          val _cursorIndexOfId: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfName: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "name")
          val _cursorIndexOfImgUrl: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "imgUrl")
          val _cursorIndexOfUrlManga: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "urlManga")
          val _cursorIndexOfSource: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "source")
          val _result: MutableList<DownloadManga> = ArrayList<DownloadManga>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: DownloadManga
            val _tmpId: Int
            _tmpId = _cursor.getInt(_cursorIndexOfId)
            val _tmpName: String?
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName)
            }
            val _tmpImgUrl: String?
            if (_cursor.isNull(_cursorIndexOfImgUrl)) {
              _tmpImgUrl = null
            } else {
              _tmpImgUrl = _cursor.getString(_cursorIndexOfImgUrl)
            }
            val _tmpUrlManga: String?
            if (_cursor.isNull(_cursorIndexOfUrlManga)) {
              _tmpUrlManga = null
            } else {
              _tmpUrlManga = _cursor.getString(_cursorIndexOfUrlManga)
            }
            val _tmpSource: String?
            if (_cursor.isNull(_cursorIndexOfSource)) {
              _tmpSource = null
            } else {
              _tmpSource = _cursor.getString(_cursorIndexOfSource)
            }
            _item = DownloadManga(_tmpId, _tmpName!!, _tmpImgUrl!!, _tmpUrlManga!!, _tmpSource!!)
            _result.add(_item)
          }
          return _result
        } finally {
          _cursor.close()
        }
      }
    })
  }

  /**
   * Blocking one-shot read of all favourites with no sorting; press is rebuilt with != 0, so a
   * stored 2 would read as true.
   */
  public override fun readFav(): List<FavoriteManga> {
    val _sql: String = "SELECT * FROM fav_manga"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 0)
    __db.assertNotSuspendingTransaction()
    val _cursor: Cursor = DBUtil.query(__db, _statement, false, null)
    try {
      val _cursorIndexOfId: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "id")
      val _cursorIndexOfPress: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "press")
      val _cursorIndexOfCollection: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "collection")
      val _cursorIndexOfName: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "name")
      val _cursorIndexOfImgUrl: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "imgUrl")
      val _cursorIndexOfUrlManga: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "urlManga")
      val _cursorIndexOfNewChapter: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "newChapter")
      val _cursorIndexOfSource: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "source")
      val _result: MutableList<FavoriteManga> = ArrayList<FavoriteManga>(_cursor.getCount())
      while (_cursor.moveToNext()) {
        val _item: FavoriteManga
        val _tmpId: Int
        _tmpId = _cursor.getInt(_cursorIndexOfId)
        val _tmpPress: Boolean
        val _tmp: Int
        _tmp = _cursor.getInt(_cursorIndexOfPress)
        _tmpPress = _tmp != 0
        val _tmpCollection: String?
        if (_cursor.isNull(_cursorIndexOfCollection)) {
          _tmpCollection = null
        } else {
          _tmpCollection = _cursor.getString(_cursorIndexOfCollection)
        }
        val _tmpName: String?
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName)
        }
        val _tmpImgUrl: String?
        if (_cursor.isNull(_cursorIndexOfImgUrl)) {
          _tmpImgUrl = null
        } else {
          _tmpImgUrl = _cursor.getString(_cursorIndexOfImgUrl)
        }
        val _tmpUrlManga: String?
        if (_cursor.isNull(_cursorIndexOfUrlManga)) {
          _tmpUrlManga = null
        } else {
          _tmpUrlManga = _cursor.getString(_cursorIndexOfUrlManga)
        }
        val _tmpNewChapter: Int
        _tmpNewChapter = _cursor.getInt(_cursorIndexOfNewChapter)
        val _tmpSource: String?
        if (_cursor.isNull(_cursorIndexOfSource)) {
          _tmpSource = null
        } else {
          _tmpSource = _cursor.getString(_cursorIndexOfSource)
        }
        // collection, name, imgUrl, urlManga and source must all be non-NULL; a favourite stored
        // with a NULL collection makes this whole list read throw.
        _item = FavoriteManga(_tmpId, _tmpPress, _tmpCollection!!, _tmpName!!, _tmpImgUrl!!, _tmpUrlManga!!,
            _tmpNewChapter, _tmpSource!!)
        _result.add(_item)
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  public override fun readFavManga(): LiveData<List<FavoriteManga>> {
    // Sorts by newChapter descending, then id descending: rows (id 1, newChapter 0), (id 2,
    // newChapter 3), (id 3, newChapter 0) come out as ids 2, 3, 1.
    val _sql: String = "SELECT * FROM fav_manga ORDER BY newChapter DESC, id DESC"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 0)
    return __db.getInvalidationTracker().createLiveData(arrayOf("fav_manga"), false,
        object : Callable<List<FavoriteManga>> {
      protected fun finalize() {
        _statement.release()
      }

      public override fun call(): List<FavoriteManga> {
        val _cursor: Cursor = DBUtil.query(__db, _statement, false, null)
        try {
          val _cursorIndexOfId: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfPress: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "press")
          val _cursorIndexOfCollection: Int = CursorUtil.getColumnIndexOrThrow(_cursor,
              "collection")
          val _cursorIndexOfName: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "name")
          val _cursorIndexOfImgUrl: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "imgUrl")
          val _cursorIndexOfUrlManga: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "urlManga")
          val _cursorIndexOfNewChapter: Int = CursorUtil.getColumnIndexOrThrow(_cursor,
              "newChapter")
          val _cursorIndexOfSource: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "source")
          val _result: MutableList<FavoriteManga> = ArrayList<FavoriteManga>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: FavoriteManga
            val _tmpId: Int
            _tmpId = _cursor.getInt(_cursorIndexOfId)
            val _tmpPress: Boolean
            val _tmp: Int
            _tmp = _cursor.getInt(_cursorIndexOfPress)
            _tmpPress = _tmp != 0
            val _tmpCollection: String?
            if (_cursor.isNull(_cursorIndexOfCollection)) {
              _tmpCollection = null
            } else {
              _tmpCollection = _cursor.getString(_cursorIndexOfCollection)
            }
            val _tmpName: String?
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName)
            }
            val _tmpImgUrl: String?
            if (_cursor.isNull(_cursorIndexOfImgUrl)) {
              _tmpImgUrl = null
            } else {
              _tmpImgUrl = _cursor.getString(_cursorIndexOfImgUrl)
            }
            val _tmpUrlManga: String?
            if (_cursor.isNull(_cursorIndexOfUrlManga)) {
              _tmpUrlManga = null
            } else {
              _tmpUrlManga = _cursor.getString(_cursorIndexOfUrlManga)
            }
            val _tmpNewChapter: Int
            _tmpNewChapter = _cursor.getInt(_cursorIndexOfNewChapter)
            val _tmpSource: String?
            if (_cursor.isNull(_cursorIndexOfSource)) {
              _tmpSource = null
            } else {
              _tmpSource = _cursor.getString(_cursorIndexOfSource)
            }
            _item = FavoriteManga(_tmpId, _tmpPress, _tmpCollection!!, _tmpName!!, _tmpImgUrl!!,
                _tmpUrlManga!!, _tmpNewChapter, _tmpSource!!)
            _result.add(_item)
          }
          return _result
        } finally {
          _cursor.close()
        }
      }
    })
  }

  public override fun readFavMangaByCollection(collection: String?):
      LiveData<List<FavoriteManga>> {
    // Same ordering limited to one collection; a null collection matches nothing, because
    // collection = NULL is never true.
    val _sql: String =
        "SELECT * FROM fav_manga WHERE collection = ? ORDER BY newChapter DESC, id DESC"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 1)
    var _argIndex: Int = 1
    if (collection == null) {
      _statement.bindNull(_argIndex)
    } else {
      _statement.bindString(_argIndex, collection)
    }
    return __db.getInvalidationTracker().createLiveData(arrayOf("fav_manga"), false,
        object : Callable<List<FavoriteManga>> {
      protected fun finalize() {
        _statement.release()
      }

      public override fun call(): List<FavoriteManga> {
        val _cursor: Cursor = DBUtil.query(__db, _statement, false, null)
        try {
          val _cursorIndexOfId: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfPress: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "press")
          val _cursorIndexOfCollection: Int = CursorUtil.getColumnIndexOrThrow(_cursor,
              "collection")
          val _cursorIndexOfName: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "name")
          val _cursorIndexOfImgUrl: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "imgUrl")
          val _cursorIndexOfUrlManga: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "urlManga")
          val _cursorIndexOfNewChapter: Int = CursorUtil.getColumnIndexOrThrow(_cursor,
              "newChapter")
          val _cursorIndexOfSource: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "source")
          val _result: MutableList<FavoriteManga> = ArrayList<FavoriteManga>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: FavoriteManga
            val _tmpId: Int
            _tmpId = _cursor.getInt(_cursorIndexOfId)
            val _tmpPress: Boolean
            val _tmp: Int
            _tmp = _cursor.getInt(_cursorIndexOfPress)
            _tmpPress = _tmp != 0
            val _tmpCollection: String?
            if (_cursor.isNull(_cursorIndexOfCollection)) {
              _tmpCollection = null
            } else {
              _tmpCollection = _cursor.getString(_cursorIndexOfCollection)
            }
            val _tmpName: String?
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName)
            }
            val _tmpImgUrl: String?
            if (_cursor.isNull(_cursorIndexOfImgUrl)) {
              _tmpImgUrl = null
            } else {
              _tmpImgUrl = _cursor.getString(_cursorIndexOfImgUrl)
            }
            val _tmpUrlManga: String?
            if (_cursor.isNull(_cursorIndexOfUrlManga)) {
              _tmpUrlManga = null
            } else {
              _tmpUrlManga = _cursor.getString(_cursorIndexOfUrlManga)
            }
            val _tmpNewChapter: Int
            _tmpNewChapter = _cursor.getInt(_cursorIndexOfNewChapter)
            val _tmpSource: String?
            if (_cursor.isNull(_cursorIndexOfSource)) {
              _tmpSource = null
            } else {
              _tmpSource = _cursor.getString(_cursorIndexOfSource)
            }
            _item = FavoriteManga(_tmpId, _tmpPress, _tmpCollection!!, _tmpName!!, _tmpImgUrl!!,
                _tmpUrlManga!!, _tmpNewChapter, _tmpSource!!)
            _result.add(_item)
          }
          return _result
        } finally {
          _cursor.close()
        }
      }
    })
  }

  public override fun readHistory(): LiveData<List<HistorySearch>> {
    // Newest first by id descending; since history ids come from the insert, larger ids sort to
    // the top.
    val _sql: String = "SELECT * FROM history_search ORDER BY id DESC"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 0)
    return __db.getInvalidationTracker().createLiveData(arrayOf("history_search"), false,
        object : Callable<List<HistorySearch>> {
      protected fun finalize() {
        _statement.release()
      }

      public override fun call(): List<HistorySearch> {
        val _cursor: Cursor = DBUtil.query(__db, _statement, false, null)
        try {
          val _cursorIndexOfId: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfHistory: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "history")
          val _result: MutableList<HistorySearch> = ArrayList<HistorySearch>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: HistorySearch
            val _tmpId: Int
            _tmpId = _cursor.getInt(_cursorIndexOfId)
            val _tmpHistory: String?
            if (_cursor.isNull(_cursorIndexOfHistory)) {
              _tmpHistory = null
            } else {
              _tmpHistory = _cursor.getString(_cursorIndexOfHistory)
            }
            // A NULL history value throws at this !! and fails that refresh of the LiveData.
            _item = HistorySearch(_tmpId, _tmpHistory!!)
            _result.add(_item)
          }
          return _result
        } finally {
          _cursor.close()
        }
      }
    })
  }

  /**
   * Exact match on name and source; returns the first matching row or null, and a null argument
   * always gives null.
   */
  public override fun readNotify(name: String?, source: String?): NotifyUpdate? {
    val _sql: String = "SELECT * FROM notify_update WHERE name = ? AND source = ?"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 2)
    var _argIndex: Int = 1
    if (name == null) {
      _statement.bindNull(_argIndex)
    } else {
      _statement.bindString(_argIndex, name)
    }
    _argIndex = 2
    if (source == null) {
      _statement.bindNull(_argIndex)
    } else {
      _statement.bindString(_argIndex, source)
    }
    __db.assertNotSuspendingTransaction()
    val _cursor: Cursor = DBUtil.query(__db, _statement, false, null)
    try {
      val _cursorIndexOfId: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "id")
      val _cursorIndexOfName: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "name")
      val _cursorIndexOfSource: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "source")
      val _cursorIndexOfNumber: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "number")
      val _result: NotifyUpdate?
      if (_cursor.moveToFirst()) {
        val _tmpId: Int
        _tmpId = _cursor.getInt(_cursorIndexOfId)
        val _tmpName: String?
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName)
        }
        val _tmpSource: String?
        if (_cursor.isNull(_cursorIndexOfSource)) {
          _tmpSource = null
        } else {
          _tmpSource = _cursor.getString(_cursorIndexOfSource)
        }
        val _tmpNumber: Int
        _tmpNumber = _cursor.getInt(_cursorIndexOfNumber)
        _result = NotifyUpdate(_tmpId, _tmpName!!, _tmpSource!!, _tmpNumber)
      } else {
        _result = null
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  public override fun readNotifyUpdate(): List<NotifyUpdate> {
    // Ordered by number descending: stored numbers 5, 12 and 0 come out as 12, 5, 0.
    val _sql: String = "SELECT * FROM notify_update ORDER BY number DESC"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 0)
    __db.assertNotSuspendingTransaction()
    val _cursor: Cursor = DBUtil.query(__db, _statement, false, null)
    try {
      val _cursorIndexOfId: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "id")
      val _cursorIndexOfName: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "name")
      val _cursorIndexOfSource: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "source")
      val _cursorIndexOfNumber: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "number")
      val _result: MutableList<NotifyUpdate> = ArrayList<NotifyUpdate>(_cursor.getCount())
      while (_cursor.moveToNext()) {
        val _item: NotifyUpdate
        val _tmpId: Int
        _tmpId = _cursor.getInt(_cursorIndexOfId)
        val _tmpName: String?
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName)
        }
        val _tmpSource: String?
        if (_cursor.isNull(_cursorIndexOfSource)) {
          _tmpSource = null
        } else {
          _tmpSource = _cursor.getString(_cursorIndexOfSource)
        }
        val _tmpNumber: Int
        _tmpNumber = _cursor.getInt(_cursorIndexOfNumber)
        _item = NotifyUpdate(_tmpId, _tmpName!!, _tmpSource!!, _tmpNumber)
        _result.add(_item)
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * Popular entries in ascending id order, rebuilt after each write to popular_manga.
   */
  public override fun readPopularManga(): LiveData<List<Popular>> {
    val _sql: String = "SELECT * FROM popular_manga ORDER BY id"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 0)
    return __db.getInvalidationTracker().createLiveData(arrayOf("popular_manga"), false,
        object : Callable<List<Popular>> {
      protected fun finalize() {
        _statement.release()
      }

      public override fun call(): List<Popular> {
        val _cursor: Cursor = DBUtil.query(__db, _statement, false, null)
        try {
          val _cursorIndexOfId: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfName: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "name")
          val _cursorIndexOfImgUrl: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "imgUrl")
          val _cursorIndexOfUrlManga: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "urlManga")
          val _cursorIndexOfSource: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "source")
          val _result: MutableList<Popular> = ArrayList<Popular>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: Popular
            val _tmpId: Int
            _tmpId = _cursor.getInt(_cursorIndexOfId)
            val _tmpName: String?
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName)
            }
            val _tmpImgUrl: String?
            if (_cursor.isNull(_cursorIndexOfImgUrl)) {
              _tmpImgUrl = null
            } else {
              _tmpImgUrl = _cursor.getString(_cursorIndexOfImgUrl)
            }
            val _tmpUrlManga: String?
            if (_cursor.isNull(_cursorIndexOfUrlManga)) {
              _tmpUrlManga = null
            } else {
              _tmpUrlManga = _cursor.getString(_cursorIndexOfUrlManga)
            }
            val _tmpSource: String?
            if (_cursor.isNull(_cursorIndexOfSource)) {
              _tmpSource = null
            } else {
              _tmpSource = _cursor.getString(_cursorIndexOfSource)
            }
            _item = Popular(_tmpId, _tmpName!!, _tmpImgUrl!!, _tmpUrlManga!!, _tmpSource!!)
            _result.add(_item)
          }
          return _result
        } finally {
          _cursor.close()
        }
      }
    })
  }

  public override fun readRecent(): LiveData<List<RecentManga>> {
    // Newest id first; addRecent's OR REPLACE keeps the id of a replaced entry when the same id is
    // passed, so its place in this list does not change.
    val _sql: String = "SELECT * FROM recent_manga ORDER BY id DESC"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 0)
    return __db.getInvalidationTracker().createLiveData(arrayOf("recent_manga"), false,
        object : Callable<List<RecentManga>> {
      protected fun finalize() {
        _statement.release()
      }

      public override fun call(): List<RecentManga> {
        val _cursor: Cursor = DBUtil.query(__db, _statement, false, null)
        try {
          val _cursorIndexOfId: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfPosition: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "position")
          val _cursorIndexOfImgUrl: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "imgUrl")
          val _cursorIndexOfUrlManga: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "urlManga")
          val _cursorIndexOfChapter: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "chapter")
          val _cursorIndexOfName: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "name")
          val _cursorIndexOfData: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "data")
          val _cursorIndexOfSource: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "source")
          val _result: MutableList<RecentManga> = ArrayList<RecentManga>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: RecentManga
            val _tmpId: Int
            _tmpId = _cursor.getInt(_cursorIndexOfId)
            val _tmpPosition: Int
            _tmpPosition = _cursor.getInt(_cursorIndexOfPosition)
            val _tmpImgUrl: String?
            if (_cursor.isNull(_cursorIndexOfImgUrl)) {
              _tmpImgUrl = null
            } else {
              _tmpImgUrl = _cursor.getString(_cursorIndexOfImgUrl)
            }
            val _tmpUrlManga: String?
            if (_cursor.isNull(_cursorIndexOfUrlManga)) {
              _tmpUrlManga = null
            } else {
              _tmpUrlManga = _cursor.getString(_cursorIndexOfUrlManga)
            }
            val _tmpChapter: String?
            if (_cursor.isNull(_cursorIndexOfChapter)) {
              _tmpChapter = null
            } else {
              _tmpChapter = _cursor.getString(_cursorIndexOfChapter)
            }
            val _tmpName: String?
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName)
            }
            val _tmpData: Long
            _tmpData = _cursor.getLong(_cursorIndexOfData)
            val _tmpSource: String?
            if (_cursor.isNull(_cursorIndexOfSource)) {
              _tmpSource = null
            } else {
              _tmpSource = _cursor.getString(_cursorIndexOfSource)
            }
            // imgUrl, urlManga, chapter, name and source must all be non-NULL, while position and
            // data are read as numbers without a null check.
            _item = RecentManga(_tmpId, _tmpPosition, _tmpImgUrl!!, _tmpUrlManga!!, _tmpChapter!!,
                _tmpName!!, _tmpData, _tmpSource!!)
            _result.add(_item)
          }
          return _result
        } finally {
          _cursor.close()
        }
      }
    })
  }

  /**
   * Blocking counterpart of readRecent with the same query and mapping, returned once as a list
   * instead of LiveData.
   */
  public override fun readRecentPage(): List<RecentManga> {
    val _sql: String = "SELECT * FROM recent_manga ORDER BY id DESC"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 0)
    __db.assertNotSuspendingTransaction()
    val _cursor: Cursor = DBUtil.query(__db, _statement, false, null)
    try {
      val _cursorIndexOfId: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "id")
      val _cursorIndexOfPosition: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "position")
      val _cursorIndexOfImgUrl: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "imgUrl")
      val _cursorIndexOfUrlManga: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "urlManga")
      val _cursorIndexOfChapter: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "chapter")
      val _cursorIndexOfName: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "name")
      val _cursorIndexOfData: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "data")
      val _cursorIndexOfSource: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "source")
      val _result: MutableList<RecentManga> = ArrayList<RecentManga>(_cursor.getCount())
      while (_cursor.moveToNext()) {
        val _item: RecentManga
        val _tmpId: Int
        _tmpId = _cursor.getInt(_cursorIndexOfId)
        val _tmpPosition: Int
        _tmpPosition = _cursor.getInt(_cursorIndexOfPosition)
        val _tmpImgUrl: String?
        if (_cursor.isNull(_cursorIndexOfImgUrl)) {
          _tmpImgUrl = null
        } else {
          _tmpImgUrl = _cursor.getString(_cursorIndexOfImgUrl)
        }
        val _tmpUrlManga: String?
        if (_cursor.isNull(_cursorIndexOfUrlManga)) {
          _tmpUrlManga = null
        } else {
          _tmpUrlManga = _cursor.getString(_cursorIndexOfUrlManga)
        }
        val _tmpChapter: String?
        if (_cursor.isNull(_cursorIndexOfChapter)) {
          _tmpChapter = null
        } else {
          _tmpChapter = _cursor.getString(_cursorIndexOfChapter)
        }
        val _tmpName: String?
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName)
        }
        val _tmpData: Long
        _tmpData = _cursor.getLong(_cursorIndexOfData)
        val _tmpSource: String?
        if (_cursor.isNull(_cursorIndexOfSource)) {
          _tmpSource = null
        } else {
          _tmpSource = _cursor.getString(_cursorIndexOfSource)
        }
        _item = RecentManga(_tmpId, _tmpPosition, _tmpImgUrl!!, _tmpUrlManga!!, _tmpChapter!!, _tmpName!!,
            _tmpData, _tmpSource!!)
        _result.add(_item)
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  public override fun readSave(): LiveData<SavedInst?> {
    // No WHERE and no LIMIT: only the first row is mapped, and if save_inst holds several rows the
    // query does not fix which one comes first.
    val _sql: String = "SELECT * FROM save_inst"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 0)
    return __db.getInvalidationTracker().createLiveData(arrayOf("save_inst"), false,
        object : Callable<SavedInst?> {
      protected fun finalize() {
        _statement.release()
      }

      public override fun call(): SavedInst? {
        val _cursor: Cursor = DBUtil.query(__db, _statement, false, null)
        try {
          val _cursorIndexOfId: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfSource: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "source")
          val _result: SavedInst?
          if (_cursor.moveToFirst()) {
            val _tmpId: Int
            _tmpId = _cursor.getInt(_cursorIndexOfId)
            val _tmp: String
            // source is read without an isNull check, since both save adapters always bind the
            // JSON string.
            _tmp = _cursor.getString(_cursorIndexOfSource)
            val _tmpSource: Source
            // If toSource returns null, the !! throws NullPointerException and this refresh of the
            // LiveData fails.
            _tmpSource = __converter.toSource(_tmp)!!
            _result = SavedInst(_tmpId, _tmpSource)
          } else {
            _result = null
          }
          return _result
        } finally {
          _cursor.close()
        }
      }
    })
  }

  public override fun readSaved(): SavedInst? {
    val _sql: String = "SELECT * FROM save_inst"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 0)
    __db.assertNotSuspendingTransaction()
    val _cursor: Cursor = DBUtil.query(__db, _statement, false, null)
    try {
      val _cursorIndexOfId: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "id")
      val _cursorIndexOfSource: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "source")
      val _result: SavedInst?
      if (_cursor.moveToFirst()) {
        val _tmpId: Int
        _tmpId = _cursor.getInt(_cursorIndexOfId)
        val _tmp: String
        _tmp = _cursor.getString(_cursorIndexOfSource)
        val _tmpSource: Source
        // Same decoding as readSave, but on the calling thread and returned once; a null from
        // toSource throws here too.
        _tmpSource = __converter.toSource(_tmp)!!
        _result = SavedInst(_tmpId, _tmpSource)
      } else {
        _result = null
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * Exact match on name and source; emits null until a settings row exists for that pair, then the
   * first matching row on each change to reader_settings.
   */
  public override fun readSettings(name: String?, source: String?):
      LiveData<ReaderSettings?> {
    val _sql: String = "SELECT * FROM reader_settings WHERE name = ? AND source = ?"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 2)
    var _argIndex: Int = 1
    if (name == null) {
      _statement.bindNull(_argIndex)
    } else {
      _statement.bindString(_argIndex, name)
    }
    _argIndex = 2
    if (source == null) {
      _statement.bindNull(_argIndex)
    } else {
      _statement.bindString(_argIndex, source)
    }
    return __db.getInvalidationTracker().createLiveData(arrayOf("reader_settings"), false,
        object : Callable<ReaderSettings?> {
      protected fun finalize() {
        _statement.release()
      }

      public override fun call(): ReaderSettings? {
        val _cursor: Cursor = DBUtil.query(__db, _statement, false, null)
        try {
          val _cursorIndexOfId: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfName: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "name")
          val _cursorIndexOfSource: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "source")
          val _cursorIndexOfWebtoon: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "webtoon")
          val _cursorIndexOfReversed: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "reversed")
          val _cursorIndexOfCustomBR: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "customBR")
          val _cursorIndexOfTapSwap: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "tapSwap")
          val _cursorIndexOfVolumeSwap: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "volumeSwap")
          val _cursorIndexOfVolumeSwapInvert: Int = CursorUtil.getColumnIndexOrThrow(_cursor,
              "volumeSwapInvert")
          val _cursorIndexOfBr: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "br")
          val _result: ReaderSettings?
          if (_cursor.moveToFirst()) {
            val _tmpId: Int
            _tmpId = _cursor.getInt(_cursorIndexOfId)
            val _tmpName: String?
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName)
            }
            val _tmpSource: String?
            if (_cursor.isNull(_cursorIndexOfSource)) {
              _tmpSource = null
            } else {
              _tmpSource = _cursor.getString(_cursorIndexOfSource)
            }
            val _tmpWebtoon: Boolean
            val _tmp: Int
            _tmp = _cursor.getInt(_cursorIndexOfWebtoon)
            _tmpWebtoon = _tmp != 0
            val _tmpReversed: Boolean
            val _tmp_1: Int
            _tmp_1 = _cursor.getInt(_cursorIndexOfReversed)
            _tmpReversed = _tmp_1 != 0
            val _tmpCustomBR: Boolean
            val _tmp_2: Int
            _tmp_2 = _cursor.getInt(_cursorIndexOfCustomBR)
            _tmpCustomBR = _tmp_2 != 0
            val _tmpTapSwap: Boolean
            val _tmp_3: Int
            _tmp_3 = _cursor.getInt(_cursorIndexOfTapSwap)
            _tmpTapSwap = _tmp_3 != 0
            val _tmpVolumeSwap: Boolean
            val _tmp_4: Int
            _tmp_4 = _cursor.getInt(_cursorIndexOfVolumeSwap)
            _tmpVolumeSwap = _tmp_4 != 0
            val _tmpVolumeSwapInvert: Boolean
            val _tmp_5: Int
            _tmp_5 = _cursor.getInt(_cursorIndexOfVolumeSwapInvert)
            _tmpVolumeSwapInvert = _tmp_5 != 0
            val _tmpBr: Float
            // br is read with getFloat, the narrowing counterpart of the bindDouble used on write.
            _tmpBr = _cursor.getFloat(_cursorIndexOfBr)
            _result = ReaderSettings(_tmpId, _tmpName!!, _tmpSource!!, _tmpWebtoon, _tmpReversed,
                _tmpCustomBR, _tmpTapSwap, _tmpVolumeSwap, _tmpVolumeSwapInvert, _tmpBr)
          } else {
            _result = null
          }
          return _result
        } finally {
          _cursor.close()
        }
      }
    })
  }

  public override fun searchFav(name: String?): LiveData<List<FavoriteManga>> {
    // Contains match on name across all sources, with no ORDER BY; an empty name gives '%%', which
    // matches every row whose name is not NULL.
    val _sql: String = "SELECT * FROM fav_manga WHERE name LIKE '%' || ? || '%'"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 1)
    var _argIndex: Int = 1
    if (name == null) {
      _statement.bindNull(_argIndex)
    } else {
      _statement.bindString(_argIndex, name)
    }
    return __db.getInvalidationTracker().createLiveData(arrayOf("fav_manga"), false,
        object : Callable<List<FavoriteManga>> {
      protected fun finalize() {
        _statement.release()
      }

      public override fun call(): List<FavoriteManga> {
        val _cursor: Cursor = DBUtil.query(__db, _statement, false, null)
        try {
          val _cursorIndexOfId: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfPress: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "press")
          val _cursorIndexOfCollection: Int = CursorUtil.getColumnIndexOrThrow(_cursor,
              "collection")
          val _cursorIndexOfName: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "name")
          val _cursorIndexOfImgUrl: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "imgUrl")
          val _cursorIndexOfUrlManga: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "urlManga")
          val _cursorIndexOfNewChapter: Int = CursorUtil.getColumnIndexOrThrow(_cursor,
              "newChapter")
          val _cursorIndexOfSource: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "source")
          val _result: MutableList<FavoriteManga> = ArrayList<FavoriteManga>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: FavoriteManga
            val _tmpId: Int
            _tmpId = _cursor.getInt(_cursorIndexOfId)
            val _tmpPress: Boolean
            val _tmp: Int
            _tmp = _cursor.getInt(_cursorIndexOfPress)
            _tmpPress = _tmp != 0
            val _tmpCollection: String?
            if (_cursor.isNull(_cursorIndexOfCollection)) {
              _tmpCollection = null
            } else {
              _tmpCollection = _cursor.getString(_cursorIndexOfCollection)
            }
            val _tmpName: String?
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName)
            }
            val _tmpImgUrl: String?
            if (_cursor.isNull(_cursorIndexOfImgUrl)) {
              _tmpImgUrl = null
            } else {
              _tmpImgUrl = _cursor.getString(_cursorIndexOfImgUrl)
            }
            val _tmpUrlManga: String?
            if (_cursor.isNull(_cursorIndexOfUrlManga)) {
              _tmpUrlManga = null
            } else {
              _tmpUrlManga = _cursor.getString(_cursorIndexOfUrlManga)
            }
            val _tmpNewChapter: Int
            _tmpNewChapter = _cursor.getInt(_cursorIndexOfNewChapter)
            val _tmpSource: String?
            if (_cursor.isNull(_cursorIndexOfSource)) {
              _tmpSource = null
            } else {
              _tmpSource = _cursor.getString(_cursorIndexOfSource)
            }
            _item = FavoriteManga(_tmpId, _tmpPress, _tmpCollection!!, _tmpName!!, _tmpImgUrl!!,
                _tmpUrlManga!!, _tmpNewChapter, _tmpSource!!)
            _result.add(_item)
          }
          return _result
        } finally {
          _cursor.close()
        }
      }
    })
  }

  /**
   * Exact match on name and source, returning the first matching favourite or null; the id it
   * returns is what updateFavManga needs to find the same row.
   */
  public override fun searchFavManga(name: String?, source: String?): FavoriteManga? {
    val _sql: String = "SELECT * FROM fav_manga WHERE name = ? AND source = ?"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 2)
    var _argIndex: Int = 1
    if (name == null) {
      _statement.bindNull(_argIndex)
    } else {
      _statement.bindString(_argIndex, name)
    }
    _argIndex = 2
    if (source == null) {
      _statement.bindNull(_argIndex)
    } else {
      _statement.bindString(_argIndex, source)
    }
    __db.assertNotSuspendingTransaction()
    val _cursor: Cursor = DBUtil.query(__db, _statement, false, null)
    try {
      val _cursorIndexOfId: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "id")
      val _cursorIndexOfPress: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "press")
      val _cursorIndexOfCollection: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "collection")
      val _cursorIndexOfName: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "name")
      val _cursorIndexOfImgUrl: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "imgUrl")
      val _cursorIndexOfUrlManga: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "urlManga")
      val _cursorIndexOfNewChapter: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "newChapter")
      val _cursorIndexOfSource: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "source")
      val _result: FavoriteManga?
      if (_cursor.moveToFirst()) {
        val _tmpId: Int
        _tmpId = _cursor.getInt(_cursorIndexOfId)
        val _tmpPress: Boolean
        val _tmp: Int
        _tmp = _cursor.getInt(_cursorIndexOfPress)
        _tmpPress = _tmp != 0
        val _tmpCollection: String?
        if (_cursor.isNull(_cursorIndexOfCollection)) {
          _tmpCollection = null
        } else {
          _tmpCollection = _cursor.getString(_cursorIndexOfCollection)
        }
        val _tmpName: String?
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName)
        }
        val _tmpImgUrl: String?
        if (_cursor.isNull(_cursorIndexOfImgUrl)) {
          _tmpImgUrl = null
        } else {
          _tmpImgUrl = _cursor.getString(_cursorIndexOfImgUrl)
        }
        val _tmpUrlManga: String?
        if (_cursor.isNull(_cursorIndexOfUrlManga)) {
          _tmpUrlManga = null
        } else {
          _tmpUrlManga = _cursor.getString(_cursorIndexOfUrlManga)
        }
        val _tmpNewChapter: Int
        _tmpNewChapter = _cursor.getInt(_cursorIndexOfNewChapter)
        val _tmpSource: String?
        if (_cursor.isNull(_cursorIndexOfSource)) {
          _tmpSource = null
        } else {
          _tmpSource = _cursor.getString(_cursorIndexOfSource)
        }
        _result = FavoriteManga(_tmpId, _tmpPress, _tmpCollection!!, _tmpName!!, _tmpImgUrl!!,
            _tmpUrlManga!!, _tmpNewChapter, _tmpSource!!)
      } else {
        _result = null
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * Runs the id-matched update in its own transaction on Room's executor; handle returns the
   * number of changed rows, which is discarded, so a missing id passes silently.
   */
  public override suspend fun updateAllManga(allManga: AllManga): Unit =
      CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
    public override fun call() {
      __db.beginTransaction()
      try {
        __updateAdapterOfAllManga.handle(allManga)
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    }
  })

  /**
   * Updates the current_manga row with this id, re-serializing genre and chapters; a row that does
   * not exist is not created.
   */
  public override suspend fun updateCurrent(currentManga: CurrentManga): Unit =
      CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
    public override fun call() {
      __db.beginTransaction()
      try {
        __updateAdapterOfCurrentManga.handle(currentManga)
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    }
  })

  /**
   * Updates the favourite with this id; every column, including press and newChapter, is taken
   * from the passed object.
   */
  public override suspend fun updateFavManga(manga: FavoriteManga): Unit = CoroutinesRoom.execute(__db,
      true, object : Callable<Unit> {
    public override fun call() {
      __db.beginTransaction()
      try {
        __updateAdapterOfFavoriteManga.handle(manga)
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    }
  })

  /**
   * Updates the notify_update row with this id; an entry that does not exist is left absent,
   * unlike addNotifyUpdate which would insert it.
   */
  public override suspend fun updateNotify(notifyUpdate: NotifyUpdate): Unit =
      CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
    public override fun call() {
      __db.beginTransaction()
      try {
        __updateAdapterOfNotifyUpdate.handle(notifyUpdate)
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    }
  })

  /**
   * Updates the save_inst row with this id, rewriting its source JSON; with no matching row
   * nothing is written.
   */
  public override suspend fun updateSave(savedInst: SavedInst): Unit = CoroutinesRoom.execute(__db,
      true, object : Callable<Unit> {
    public override fun call() {
      __db.beginTransaction()
      try {
        __updateAdapterOfSavedInst.handle(savedInst)
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    }
  })

  /**
   * Updates the reader settings row with this id, writing all six flags and br from the passed
   * object.
   */
  public override suspend fun updateSettings(readerSettings: ReaderSettings): Unit =
      CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
    public override fun call() {
      __db.beginTransaction()
      try {
        __updateAdapterOfReaderSettings.handle(readerSettings)
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    }
  })
}
