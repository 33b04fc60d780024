/*
 * Exercises MangaViewModel's writes and reads on Robolectric's SQLite: favourites by collection,
 * recent titles, search history and the saved source. The view model's add, update and delete
 * calls launch coroutines in its viewModelScope, so each call is followed by settle, which joins
 * those jobs before anything is read. Reads go either through LiveData, polled by await until a
 * value arrives, or straight through the DAO or suspend readers on Dispatchers.IO. Each test
 * builds its view model only after clearing MangaDatabase.INSTANCE.
 */
package com.renledor.core.db

import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.renledor.core.db.model.FavoriteManga
import com.renledor.core.db.model.HistorySearch
import com.renledor.core.db.model.RecentManga
import com.renledor.core.db.model.SavedInst
import com.renledor.core.db.model.Source
import com.renledor.core.db.viewModel.MangaViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Stores and reads back through MangaViewModel, as the screens do, on Robolectric's SQLite. */
@RunWith(RobolectricTestRunner::class)
class MangaViewModelTest {
    private lateinit var model: MangaViewModel

    @Before
    fun open() {
        // Cleared before the view model is built, so it does not pick up a database instance left
        // by an earlier test.
        MangaDatabase.INSTANCE = null
        model = MangaViewModel(RuntimeEnvironment.getApplication())
    }

    /** Waits for the writes that the view model launched. */
    private fun settle() = runBlocking {
        // Joins only the children present at this moment; !! throws if the scope carries no Job.
        model.viewModelScope.coroutineContext[Job]!!.children.forEach { it.join() }
    }

    private fun <T> LiveData<T>.await(until: (T?) -> Boolean = { it != null }): T? {
        // An observer keeps the LiveData active so that it loads a value; it is never removed.
        observeForever {}
        val end = System.currentTimeMillis() + 10_000
        // Polls for at most 10 s, running the main looper each round; on timeout the current value
        // is returned as it is, so the assertion fails instead of the test hanging.
        while (!until(value) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return value
    }

    @Test
    fun favouritesAreReadPerCollection() {
        val source = "https://readmanga.live"
        model.addFavManga(FavoriteManga(0, false, "Читаю", "Berserk", "b.png", "/berserk", 0, source))
        model.addFavManga(FavoriteManga(0, false, "Прочитано", "Monster", "m.png", "/monster", 0, source))
        model.addFavManga(FavoriteManga(0, false, "Читаю", "Vagabond", "v.png", "/vagabond", 2, source))
        settle()

        val reading = model.repository.mangaDao.readFavMangaByCollection("Читаю").await()!!
        // Sorted because the order of the collection read is not what is under test.
        assertEquals(listOf("Berserk", "Vagabond"), reading.map { it.name }.sorted())
        val done = model.repository.mangaDao.readFavMangaByCollection("Прочитано").await()!!
        assertEquals(listOf("Monster"), done.map { it.name })
        // readFavManga reads every favourite whatever its collection, so all three count.
        assertEquals(3, model.readFavManga.await()!!.size)
    }

    @Test
    fun recentListIsNewestFirst() {
        for ((i, name) in listOf("First", "Second", "Third").withIndex()) {
            model.addRecent(RecentManga(0, i, "$name.png", "/$name", "Vol 1 Ch $i", name, 1000L + i, "src"))
            // Settled after each insert, so the writes land one by one in this order.
            settle()
        }
        model.deleteCurrentRecent("Second", "src")
        settle()

        val recent = runBlocking(Dispatchers.IO) { model.readRecentPage() }
        // Times are 1000, 1001 and 1002, so newest first is Third, Second, First; with Second
        // deleted, Third and First remain.
        assertEquals(listOf("Third", "First"), recent.map { it.name })
        // Expects 2, which is the second constructor argument stored for Third, its index in the
        // loop.
        assertEquals(2, runBlocking(Dispatchers.IO) { model.readCurrentRecent("Third") })
    }

    @Test
    fun searchHistoryIsAddedAndCleared() {
        model.addHistory(HistorySearch(history = "one piece"))
        settle()
        model.addHistory(HistorySearch(history = "naruto"))
        settle()
        // The later entry, "naruto", comes first.
        assertEquals(listOf("naruto", "one piece"), model.readHistory.await()!!.map { it.history })

        model.deleteHistory()
        settle()
        // The predicate waits for the empty list, since the LiveData can still hold the old list
        // when first read.
        assertEquals(emptyList<HistorySearch>(), model.readHistory.await { it?.isEmpty() == true })
    }

    @Test
    fun chosenSourceIsSavedAndReadBack() {
        // readSaved gives null before anything has been saved.
        assertNull(runBlocking(Dispatchers.IO) { model.repository.mangaDao.readSaved() })
        model.addSave(SavedInst(0, Source("https://readmanga.live", "ReadManga", null)))
        settle()
        model.updateSave(SavedInst(0, Source("https://mintmanga.live", "MintManga", "mint")))
        settle()

        val saved = model.readSave.await()!!
        // updateSave with the same id 0 replaces the first source, so readSave reports the second.
        assertEquals(Source("https://mintmanga.live", "MintManga", "mint"), saved.source)
    }
}
