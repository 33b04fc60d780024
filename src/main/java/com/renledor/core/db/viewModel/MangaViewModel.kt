/*
 * Builds or reuses one Room database, wraps its DAO in a MangaRepository and gives screens a view
 * model that lives with the app. Writes are fire-and-forget coroutines on viewModelScope with
 * Dispatchers.IO. They finish after the call returns, may run in parallel and in any order
 * relative to one another, and are cancelled when the view model is cleared. Several writes go
 * through the top-level suspend functions in this package, which reach the DAO through the public
 * repository field. Reads either return LiveData that observers follow, or query on the caller's
 * thread and return rows directly.
 */
package com.renledor.core.db.viewModel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import androidx.room.Room
import com.renledor.core.db.MIGRATION_1_2
import com.renledor.core.db.MIGRATION_2_3
import com.renledor.core.db.MIGRATION_3_4
import com.renledor.core.db.MIGRATION_4_5
import com.renledor.core.db.MIGRATION_5_6
import com.renledor.core.db.MIGRATION_6_7
import com.renledor.core.db.MIGRATION_7_8
import com.renledor.core.db.MIGRATION_8_9
import com.renledor.core.db.MangaDatabase
import com.renledor.core.db.model.AllManga
import com.renledor.core.db.model.CurrentManga
import com.renledor.core.db.model.DownloadManga
import com.renledor.core.db.model.FavoriteManga
import com.renledor.core.db.model.HistorySearch
import com.renledor.core.db.model.RecentManga
import com.renledor.core.db.model.NotifyUpdate
import com.renledor.core.db.model.Popular
import com.renledor.core.db.model.ReaderSettings
import com.renledor.core.db.model.SavedInst
import com.google.android.gms.ads.internal.MangaRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// ViewModel to hold DB
class MangaViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Filled once from the repository in init. readSave holds a nullable value, so its observers
     * must handle the case where nothing is saved.
     */
    val readSave: LiveData<SavedInst?>
    val readFavManga: LiveData<List<FavoriteManga>>
    val readHistory: LiveData<List<HistorySearch>>
    val readPopular: LiveData<List<Popular>>
    /**
     * Public so that the top-level suspend functions in this package can reach mangaDao through
     * it.
     */
    val repository: MangaRepository

    // DB migrations needed in order to not loose data
    init {
        // Reuses INSTANCE when it is already set. Otherwise it builds the database while holding a
        // lock on the MangaDatabase object and stores it there, so later view models share the
        // same database.
        val database = MangaDatabase.INSTANCE ?: synchronized(MangaDatabase) {
            // The chain lets Room upgrade a database file found at any version from 1 to 8, one
            // step at a time, up through version 9. If an installed version had no step, Room
            // would fail to open the file.
            val instance = Room.databaseBuilder(
                application.applicationContext,
                MangaDatabase::class.java,
                "manga_database"
            ).addMigrations(
                MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5,
                MIGRATION_5_6, MIGRATION_6_7, MIGRATION_7_8, MIGRATION_8_9
            ).build()
            MangaDatabase.INSTANCE = instance
            instance
        }
        // Every method below reaches this same DAO through repository.mangaDao.
        val mangaDao = database.mangaDao()
        repository = MangaRepository(mangaDao)
        // Assigned once, so each field keeps one LiveData object for the view model's whole life,
        // and observers attach to it instead of querying again.
        readSave = repository.save
        readFavManga = repository.favManga
        readHistory = repository.history
        readPopular = repository.popular
    }

    // The DB methods to add to manga lists

        fun addAllManga(allManga: AllManga) {
            // The caller gets no result and no signal of completion. If the view model is cleared
            // before the coroutine starts, the insert never happens.
            viewModelScope.launch(Dispatchers.IO) {
                repository.mangaDao.addAllManga(allManga)
            }
        }

        fun addCurrentManga(currentManga: CurrentManga) {
            viewModelScope.launch(Dispatchers.IO) {
                repository.mangaDao.addCurrentManga(currentManga)
            }
        }

        fun addFavManga(favoriteManga: FavoriteManga) {
            viewModelScope.launch(Dispatchers.IO) {
                repository.mangaDao.addFavManga(favoriteManga)
            }
        }

        fun addNotifyUpdate(notifyUpdate: NotifyUpdate) {
            viewModelScope.launch(Dispatchers.IO) {
                repository.mangaDao.addNotifyUpdate(notifyUpdate)
            }
        }

        fun addPopularManga(popularManga: Popular) {
            viewModelScope.launch(Dispatchers.IO) {
                repository.mangaDao.addPopularManga(popularManga)
            }
        }

        fun addSave(save: SavedInst) {
            viewModelScope.launch(Dispatchers.IO) {
                repository.mangaDao.addSave(save)
            }
        }

        // The screens' forms of the suspend functions beside this file, launched like the methods above

        fun addDownloadManga(downloadManga: DownloadManga) {
            // The call has two arguments, so it resolves to the top-level suspend function and not
            // to this member, which means no recursion. this@MangaViewModel is needed because
            // inside launch, this is the coroutine scope.
            viewModelScope.launch(Dispatchers.IO) { addDownloadManga(this@MangaViewModel, downloadManga) }
        }

        fun addHistory(historySearch: HistorySearch) {
            viewModelScope.launch(Dispatchers.IO) { addHistory(this@MangaViewModel, historySearch) }
        }

        fun addRecent(recentManga: RecentManga) {
            viewModelScope.launch(Dispatchers.IO) { addRecent(this@MangaViewModel, recentManga) }
        }

        fun addSettings(readerSettings: ReaderSettings) {
            viewModelScope.launch(Dispatchers.IO) { addSettings(this@MangaViewModel, readerSettings) }
        }

        fun deleteCurrentRecent(name: String, source: String?) {
            // A null source is passed through unchanged to the suspend function in
            // DeleteCurrentRecent.kt.
            viewModelScope.launch(Dispatchers.IO) { deleteCurrentRecent(this@MangaViewModel, name, source) }
        }

        fun deleteHistory() {
            viewModelScope.launch(Dispatchers.IO) { deleteHistory(this@MangaViewModel) }
        }

        fun updateNotify(notifyUpdate: NotifyUpdate) {
            // Resolves to the suspend function in UpdateNotify.kt, in the same way as the add
            // wrappers above.
            viewModelScope.launch(Dispatchers.IO) { updateNotify(this@MangaViewModel, notifyUpdate) }
        }

        fun updateSave(savedInst: SavedInst) {
            viewModelScope.launch(Dispatchers.IO) { updateSave(this@MangaViewModel, savedInst) }
        }

        // The DB methods to delete from manga lists

        fun deleteAllFavManga() {
            viewModelScope.launch(Dispatchers.IO) {
                repository.mangaDao.deleteAllFavManga()
            }
        }

        /**
         * Replaces every favourite with [favorites] in one launch, so that no add runs before the
         * delete, as separate launches could.
         */
        fun replaceFavManga(favorites: List<FavoriteManga>) {
            viewModelScope.launch(Dispatchers.IO) {
                repository.mangaDao.deleteAllFavManga()
                // Rows are added one at a time in list order. An empty list leaves no favourites
                // at all. If one add throws, the delete has already run and only the rows added
                // before it remain.
                favorites.forEach { repository.mangaDao.addFavManga(it) }
            }
        }

        fun deleteDownload(name: String?, source: String?) {
            viewModelScope.launch(Dispatchers.IO) {
                repository.mangaDao.deleteDownload(name, source)
            }
        }

        /**
         * This overload passes only the name. The DAO's query decides which sources the removal
         * covers.
         */
        fun deleteFavManga(name: String?) {
            viewModelScope.launch(Dispatchers.IO) {
                repository.mangaDao.deleteFavManga(name)
            }
        }

        fun deleteFavManga(name: String?, source: String?) {
            viewModelScope.launch(Dispatchers.IO) {
                repository.mangaDao.deleteFavManga(name, source)
            }
        }

        fun deleteNotify(name: String?, source: String?) {
            viewModelScope.launch(Dispatchers.IO) {
                repository.mangaDao.deleteNotify(name, source)
            }
        }

        // The DB methods to find from manga lists

        fun mangaSearch(name: String?, source: String?): AllManga? {
            // This read and the other non-LiveData reads below run on the caller's thread. When
            // the database comes from the builder above, which does not allow main-thread queries,
            // Room rejects these calls on the main thread, so callers must use a background
            // thread.
            return repository.mangaDao.mangaSearch(name, source)
        }

        fun readCurrent(name: String?, source: String?): CurrentManga? {
            return repository.mangaDao.readCurrent(name, source)
        }

        /**
         * Room LiveData runs the query off the main thread and emits again when the table changes.
         * It emits null when no row matches.
         */
        fun readCurrentManga(name: String?, source: String?): LiveData<CurrentManga?> {
            return repository.mangaDao.readCurrentManga(name, source)
        }

        fun readDownload(): LiveData<List<DownloadManga>> {
            return repository.mangaDao.readDownload()
        }

        fun readSettings(name: String?, source: String?): LiveData<ReaderSettings?> {
            return repository.mangaDao.readSettings(name, source)
        }

        fun readRecentPage(): List<RecentManga> {
            return repository.mangaDao.readRecentPage()
        }

        fun readCurrentFavManga(name: String?, source: String?): LiveData<Boolean?> {
            return repository.mangaDao.readCurrentFavManga(name, source)
        }

        /**
         * The count or value comes straight from the DAO query on the calling thread.
         */
        fun readCurrentRecent(name: String?): Int {
            return repository.mangaDao.readCurrentRecent(name)
        }

        // The DB methods to update a manga list

        fun updateAllManga(allManga: AllManga) {
            // This is also fire-and-forget. It can run before or after an add launched just before
            // it for the same row.
            viewModelScope.launch(Dispatchers.IO) {
                repository.mangaDao.updateAllManga(allManga)
            }
        }

        fun updateCurrent(currentManga: CurrentManga) {
            viewModelScope.launch(Dispatchers.IO) {
                repository.mangaDao.updateCurrent(currentManga)
            }
        }

        fun updateFavManga(favoriteManga: FavoriteManga) {
            viewModelScope.launch(Dispatchers.IO) {
                repository.mangaDao.updateFavManga(favoriteManga)
            }
        }

        fun updateSettings(readerSettings: ReaderSettings) {
            viewModelScope.launch(Dispatchers.IO) {
                repository.mangaDao.updateSettings(readerSettings)
            }
    }
    }
