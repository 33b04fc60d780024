/*
 * Declares the Room queries the app runs against every table, grouped by table. Inserts and
 * updates are suspend functions called from coroutines, and observable reads return LiveData that
 * Room refreshes when the table changes. The remaining reads and deletes are blocking calls that
 * must run off the main thread, because Room by default refuses queries there. Most lookups key on
 * a name and source pair, matching the unique (name, source) indices the migrations create.
 */
package com.renledor.core.db.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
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

@Dao
interface MangaDao {

   /**
    * REPLACE removes the row that already holds the same name and source, then inserts this one.
    */
   @Insert(onConflict = OnConflictStrategy.REPLACE)
   suspend fun addDownloadManga(manga: DownloadManga)

   @Query("DELETE FROM download_manga WHERE name=:name and source=:source")
   fun deleteDownload(name: String?, source: String?)

   @Query("SELECT * FROM download_manga")
   fun readDownload(): LiveData<List<DownloadManga>>

   @Insert(onConflict = OnConflictStrategy.REPLACE)
   suspend fun addPopularManga(popular: Popular)

   @Query("SELECT * FROM popular_manga")
   fun readPopularManga(): LiveData<List<Popular>>

   @Query("SELECT * FROM fav_manga")
   fun readFavManga(): LiveData<List<FavoriteManga>>

   @Query("SELECT * FROM fav_manga WHERE collection=:collection")
   fun readFavMangaByCollection(collection: String?): LiveData<List<FavoriteManga>>

   @Query("SELECT * FROM fav_manga")
   fun readFav(): List<FavoriteManga>

   /**
    * Prefix match: "Nar" finds "Naruto". SQLite LIKE ignores case only for ASCII letters, and a
    * null name yields no rows.
    */
   @Query("SELECT * FROM fav_manga WHERE name LIKE :name || '%'")
   fun searchFav(name: String?): LiveData<List<FavoriteManga>>

   /**
    * IGNORE leaves an existing favourite unchanged and drops the new row without an error.
    */
   @Insert(onConflict = OnConflictStrategy.IGNORE)
   suspend fun addFavManga(manga: FavoriteManga)

   /**
    * Matches on name only, so the title is removed from favourites in every source.
    */
   @Query("DELETE FROM fav_manga WHERE name=:name")
   fun deleteFavManga(name: String?)

   @Query("DELETE FROM fav_manga WHERE name=:name and source=:source")
   fun deleteFavManga(name: String?, source: String?)

   @Query("DELETE FROM fav_manga")
   fun deleteAllFavManga()

   /**
    * Room finds the row by its primary key; if no row matches, nothing changes.
    */
   @Update
   suspend fun updateFavManga(manga: FavoriteManga)

   @Query("SELECT * FROM fav_manga WHERE name=:manga and source=:source")
   fun readCurrentFavManga(manga: String?, source: String?): LiveData<Boolean?>

   @Query("SELECT * FROM fav_manga WHERE name=:name and source=:source")
   fun searchFavManga(name: String?, source: String?): FavoriteManga?

   @Insert(onConflict = OnConflictStrategy.IGNORE)
   suspend fun addRecent(recent: RecentManga)

   /**
    * Rows come highest id first; readRecentPage returns the same order as a one-time list.
    */
   @Query("SELECT * FROM recent_manga ORDER BY id DESC")
   fun readRecent(): LiveData<List<RecentManga>>

   @Query("SELECT * FROM recent_manga ORDER BY id DESC")
   fun readRecentPage(): List<RecentManga>

   /**
    * Filters by name alone, so if one name exists in several sources, the value comes from
    * whichever matching row SQLite returns first.
    */
   @Query("SELECT data FROM recent_manga WHERE name=:name")
   fun readCurrentRecent(name: String?): Int

   @Query("DELETE FROM recent_manga WHERE name=:name and source=:source")
   fun deleteCurrentRecent(name: String?, source: String?)


   /**
    * IGNORE keeps a manga already stored for its name and source; changes to it go through
    * updateAllManga.
    */
   @Insert(onConflict = OnConflictStrategy.IGNORE)
   suspend fun addAllManga(manga: AllManga)

   @Update
   suspend fun updateAllManga(manga: AllManga)

   @Query("SELECT * FROM all_manga WHERE name=:name and source=:source")
   fun mangaSearch(name: String?, source: String?): AllManga?

   @Query("SELECT * FROM all_manga WHERE source=:source")
   fun readAll(source: String?): List<AllManga>

   @Query("SELECT * FROM all_manga WHERE source=:source")
   fun readAllManga(source: String?): LiveData<List<AllManga>>

   @Insert(onConflict = OnConflictStrategy.IGNORE)
   suspend fun addCurrentManga(manga: CurrentManga)

   /**
    * current_manga is looked up by fullName with source, unlike the other tables, which matches
    * its unique index.
    */
   @Query("SELECT * FROM current_manga WHERE fullName=:name and source=:source")
   fun readCurrent(name: String?, source: String?): CurrentManga?

   @Query("SELECT * FROM current_manga WHERE fullName=:name and source=:source")
   fun readCurrentManga(name: String?, source: String?): LiveData<CurrentManga?>

   @Update
   suspend fun updateCurrent(manga: CurrentManga)


   @Insert(onConflict = OnConflictStrategy.IGNORE)
   suspend fun addHistory(history: HistorySearch)

   @Query("SELECT * FROM history_search ORDER BY id DESC")
   fun readHistory(): LiveData<List<HistorySearch>>

   @Query("DELETE FROM history_search")
   fun deleteHistory()


   @Insert(onConflict = OnConflictStrategy.REPLACE)
   suspend fun addSettings(settings: ReaderSettings)

   @Update
   suspend fun updateSettings(settings: ReaderSettings)

   /**
    * LIMIT 1 returns at most one settings row; the LiveData holds null until settings exist for
    * that name and source.
    */
   @Query("SELECT * FROM reader_settings WHERE name=:name and source=:source LIMIT 1")
   fun readSettings(name: String?, source: String?): LiveData<ReaderSettings?>


   @Insert(onConflict = OnConflictStrategy.REPLACE)
   suspend fun addNotifyUpdate(notify: NotifyUpdate)

   @Update
   suspend fun updateNotify(notify: NotifyUpdate)

   @Query("DELETE FROM notify_update WHERE name=:name and source=:source")
   fun deleteNotify(name: String?, source: String?)

   /**
    * Returns null when no notify row exists for that name and source.
    */
   @Query("SELECT * FROM notify_update WHERE name=:name and source=:source LIMIT 1")
   fun readNotify(name: String?, source: String?): NotifyUpdate?

   @Query("SELECT * FROM notify_update ORDER BY id DESC")
   fun readNotifyUpdate(): List<NotifyUpdate>


   @Insert(onConflict = OnConflictStrategy.REPLACE)
   suspend fun addSave(saved: SavedInst)

   @Update
   suspend fun updateSave(saved: SavedInst)

   /**
    * save_inst is read as a single row: null when the table is empty, otherwise the first row
    * SQLite returns.
    */
   @Query("SELECT * FROM save_inst LIMIT 1")
   fun readSaved(): SavedInst?

   @Query("SELECT * FROM save_inst LIMIT 1")
   fun readSave(): LiveData<SavedInst?>
}
