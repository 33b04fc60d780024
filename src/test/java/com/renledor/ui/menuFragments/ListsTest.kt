/*
 * Drives the favourites, recent and downloads tabs under Robolectric, with a new MangaViewModel
 * built for each test. Each test seeds rows through the model, joins the model's pending jobs with
 * settle, and opens the launcher on a bottom-navigation item with show. It then polls the views
 * with waitFor, because the screens load off the main thread. Row menus are driven through pick,
 * and results are checked both in the adapters and in the database, read on the IO dispatcher. The
 * two download tests share deleteDownload, which stores a title's chapter paths and its Downloads
 * record and then deletes that record from the grid.
 */
package com.renledor.ui.menuFragments

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.PopupMenu
import android.widget.RadioButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.viewModelScope
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.renledor.R
import com.renledor.core.db.MangaDatabase
import com.renledor.core.db.model.Chapter
import com.renledor.core.db.model.CurrentManga
import com.renledor.core.db.model.DownloadManga
import com.renledor.core.db.model.FavoriteManga
import com.renledor.core.db.model.RecentManga
import com.renledor.core.db.viewModel.MangaViewModel
import com.renledor.core.preference.PreferenceHelper
import com.renledor.openLauncher
import com.renledor.ui.menuFragments.adapter.CollectionFilterAdapter
import com.renledor.ui.menuFragments.adapter.GridFavAdapter
import com.renledor.ui.menuFragments.adapter.RecentAdapter
import com.renledor.utils.interfaces.CollectionInterface
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPopupMenu

/** The favourites, recent and downloads lists, opened from the launcher's bottom navigation. */
@RunWith(RobolectricTestRunner::class)
class ListsTest {
    /**
     * A getter, so every use asks RuntimeEnvironment at that moment rather than holding one
     * application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Source stored on every seeded row; the deletion test adds a second source to tell two
     * favourites of the same name apart.
     */
    private val source = "https://readmanga.live"
    private lateinit var model: MangaViewModel

    @Before
    fun open() {
        // Cleared before the view model is built, so the model cannot pick up a database instance
        // cached by an earlier test.
        MangaDatabase.INSTANCE = null
        model = MangaViewModel(app)
    }

    /**
     * Joins every child job of the model's viewModelScope, so the rows that addFavManga, addRecent
     * and the like launch are stored before a screen reads them; the !! fails at once if the scope
     * has no Job.
     */
    private fun settle() = runBlocking {
        model.viewModelScope.coroutineContext[Job]!!.children.forEach { it.join() }
    }

    /** Runs the main looper until [done] holds: the screens read the database on the IO pool. */
    private fun waitFor(done: () -> Boolean) = idleUntil(10_000, done)

    /**
     * Opens the launcher, selects [item] in the bottom navigation, and idles the main looper so
     * the fragment switch is carried out. It returns the one fragment of type F; single() throws
     * if there are none or several.
     */
    private inline fun <reified F : Fragment> show(item: Int): F {
        val activity = openLauncher() as FragmentActivity
        activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = item
        shadowOf(Looper.getMainLooper()).idle()
        return activity.supportFragmentManager.fragments.filterIsInstance<F>().single()
    }

    /**
     * Only the rows currently laid out as children, in display order, not every adapter item.
     */
    private fun RecyclerView.rows() = (0 until childCount).map { getChildAt(it) }

    /** Taps a row's menu button and picks [item] in the popup it opens. */
    private fun pick(row: View, button: Int, item: Int) {
        row.findViewById<ImageButton>(button).performClick()
        // The popup that the button has just shown, as the latest one Robolectric recorded.
        val popup: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        // Calls the popup's click listener with the chosen item, which is the same path a tap in
        // the shown menu takes.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
    }

    /**
     * Reads every favourite straight from the DAO on the IO dispatcher and blocks until it
     * returns, so the checks see stored rows rather than what a screen shows.
     */
    private fun favourites() = runBlocking(Dispatchers.IO) { model.repository.mangaDao.readFav() }

    @Test
    @Config(qualifiers = "en")
    fun collectionsStripFiltersTheGrid() {
        // The en qualifier fixes the All label and the Total: prefix; two collections plus All
        // give a strip of three entries.
        PreferenceHelper.setCollections(app, listOf("Читаю", "Прочитано"))
        // The 2 in this row is the number that Berserk's chapter badge shows below.
        model.addFavManga(FavoriteManga(0, false, "Читаю", "Berserk", "b.png", "/berserk", 2, source))
        model.addFavManga(FavoriteManga(0, false, "Прочитано", "Monster", "m.png", "/monster", 0, source))
        model.addFavManga(FavoriteManga(0, false, "Читаю", "Vagabond", "v.png", "/vagabond", 0, source))
        settle()

        val view = show<FavoriteFragment>(R.id.navigation_favorite).requireView()
        val grid = view.findViewById<RecyclerView>(R.id.fav_manga_grid)
        val strip = view.findViewById<RecyclerView>(R.id.collection_filter)
        // Nothing chosen yet: the All entry, in the screen's language, shows every favourite.
        waitFor { grid.childCount == 3 && strip.childCount == 3 }
        // Strip rows are RadioButtons: All first, then the collections in the order they were set
        // in the preferences.
        val radios = strip.rows().map { it as RadioButton }
        assertEquals(listOf("All", "Читаю", "Прочитано"), radios.map { it.text.toString() })
        assertTrue(radios[0].isChecked)
        assertEquals("Total: 3", view.findViewById<TextView>(R.id.count_fav_manga).text.toString())
        val badge = grid.rows().first { it.findViewById<TextView>(R.id.name_manga).text == "Berserk" }
        assertEquals("2", badge.findViewById<TextView>(R.id.count_chapter).text.toString())

        // Choosing the first collection leaves its two favourites, and the total follows the
        // filtered list: 3 becomes 2.
        radios[1].performClick()
        waitFor { (grid.adapter as GridFavAdapter).mangaArray.size == 2 }
        // Sorted so that the check does not depend on grid order.
        assertEquals(listOf("Berserk", "Vagabond"), (grid.adapter as GridFavAdapter).mangaArray.map { it.name }.sorted())
        assertEquals("Total: 2", view.findViewById<TextView>(R.id.count_fav_manga).text.toString())
    }

    @Test
    fun clearedSearchShowsTheChosenCollection() {
        PreferenceHelper.setCollections(app, listOf("Читаю", "Прочитано"))
        // The chosen collection is preset in the preference that the screen reads, so the grid
        // opens already filtered to one favourite.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("collection", "Читаю").commit()
        model.addFavManga(FavoriteManga(0, false, "Читаю", "Berserk", "b.png", "/berserk", 0, source))
        model.addFavManga(FavoriteManga(0, false, "Прочитано", "Monster", "m.png", "/monster", 0, source))
        settle()

        val view = show<FavoriteFragment>(R.id.navigation_favorite).requireView()
        val shown = { (view.findViewById<RecyclerView>(R.id.fav_manga_grid).adapter as GridFavAdapter).mangaArray.map { it.name } }
        waitFor { shown() == listOf("Berserk") }
        view.findViewById<ImageButton>(R.id.search_btn_fav).performClick()
        val field = view.findViewById<EditText>(R.id.search_fav)
        // The search finds Monster even though it is outside the chosen collection.
        field.setText("Mon")
        waitFor { shown() == listOf("Monster") }
        field.setText("")
        // Waits only for the search result to go; the assert then requires the collection filter
        // to be back, not the full list of two.
        waitFor { shown() != listOf("Monster") }
        assertEquals(listOf("Berserk"), shown())
    }

    @Test
    fun reboundFilterRowPicksNoOtherCollection() {
        val picked = mutableListOf<String>()
        // The adapter reports each pick through CollectionInterface; the test records only the
        // names.
        val adapter = CollectionFilterAdapter(object : CollectionInterface {
            override fun getCollection(name: String, ic: Boolean) { picked.add(name) }
        })
        // The entries are the collections, with the chosen one named. With All at position 0, as
        // in the strip above, position 1 is the chosen collection and position 2 is the other.
        adapter.setData(listOf("Читаю", "Прочитано"), "Читаю")
        // A recycled row: bound to Прочитано, then to the chosen Читаю.
        val holder = adapter.onCreateViewHolder(FrameLayout(app), 0)
        adapter.onBindViewHolder(holder, 2)
        adapter.onBindViewHolder(holder, 1)
        // Tapping the entry that is already chosen must report nothing, and the earlier binding to
        // position 2 must not make the tap pick that collection.
        holder.itemView.performClick()
        assertEquals(listOf<String>(), picked)
    }

    @Test
    fun itemMenuDeletesTheFavourite() {
        model.addFavManga(FavoriteManga(0, false, "Читаю", "Berserk", "b.png", "/berserk", 0, source))
        model.addFavManga(FavoriteManga(0, false, "Читаю", "Monster", "m.png", "/monster", 0, source))
        // The same name in another source is another favourite.
        model.addFavManga(FavoriteManga(0, false, "Читаю", "Berserk", "b.png", "/berserk", 0, "https://mintmanga.live"))
        settle()

        val view = show<FavoriteFragment>(R.id.navigation_favorite).requireView()
        val grid = view.findViewById<RecyclerView>(R.id.fav_manga_grid)
        // Three tiles: Monster, plus one Berserk for each source.
        waitFor { grid.childCount == 3 }
        // A search typed and cleared leaves no list behind that a later change would show.
        view.findViewById<ImageButton>(R.id.search_btn_fav).performClick()
        val field = view.findViewById<EditText>(R.id.search_fav)
        field.setText("Ber")
        // Ber matches both Berserk tiles.
        waitFor { grid.childCount == 2 }
        field.setText("")
        waitFor { grid.childCount == 3 }
        val row = grid.rows().first { it.findViewById<TextView>(R.id.name_manga).text == "Berserk" }
        // Deletes the first Berserk tile that is laid out, whichever source it belongs to.
        pick(row, R.id.popup_menu, R.id.delete)

        // Exactly one row goes and the other source's Berserk stays, so the delete must match the
        // source as well as the name.
        waitFor { favourites().size == 2 }
        // A fixed 500 ms of idling after the delete gives any late list update time to reach the
        // grid before both checks.
        val settled = System.currentTimeMillis() + 500
        waitFor { System.currentTimeMillis() > settled }
        assertEquals(listOf("Berserk", "Monster"), favourites().map { it.name }.sorted())
        assertEquals(listOf("Berserk", "Monster"), (grid.adapter as GridFavAdapter).mangaArray.map { it.name }.sorted())
    }

    @Test
    @Config(qualifiers = "ru")
    fun recentIsNewestFirstAndDeletedRowsLeave() {
        val now = System.currentTimeMillis()
        // Ages of 3 h, 2 min and 0, inserted oldest first; each insert is settled before the next,
        // so they are stored in that order.
        for ((name, ago) in listOf("Old" to 3 * 3_600_000L, "Middle" to 120_000L, "Newest" to 0L)) {
            model.addRecent(RecentManga(0, 1, "$name.png", "/$name", "Vol 1 Ch 2", name, now - ago, source))
            settle()
        }

        val list = show<RecentFragment>(R.id.navigation_recent).requireView().findViewById<RecyclerView>(R.id.recent)
        waitFor { list.childCount == 3 }
        // Newest first, although it was inserted last.
        assertEquals(listOf("Newest", "Middle", "Old"), list.rows().map { it.findViewById<TextView>(R.id.recent_fullname).text.toString() })
        // The ru qualifier gives Russian relative labels: 120000 ms ago gives the minutes form,
        // and 3 × 3600000 ms ago gives the hours form.
        assertEquals(listOf("Только что", "2 минуты назад", "3 часа назад"), list.rows().map { it.findViewById<TextView>(R.id.recent_date).text.toString() })

        // Deletes the middle row through its settings button's popup.
        pick(list.rows()[1], R.id.recent_set, R.id.popup_recent_del)
        waitFor { list.childCount == 2 }
        assertEquals(listOf("Newest", "Old"), (list.adapter as RecentAdapter).mangaArray.map { it.name })
        // The stored recent page loses that row too, and the order of the rest is kept.
        assertEquals(listOf("Newest", "Old"), runBlocking(Dispatchers.IO) { model.readRecentPage() }.map { it.name })
    }

    /** Stores Berserk's [chapters] with its Downloads row, then deletes it from the Downloads tab's item menu. */
    private fun deleteDownload(chapters: List<Chapter>): RecyclerView {
        // CurrentManga holds the chapters with their file paths; the DownloadManga row is what the
        // Downloads grid lists.
        model.addCurrentManga(CurrentManga(0, "", "", "", listOf(), chapters, "Berserk", source))
        model.addDownloadManga(DownloadManga(0, "Berserk", "b.png", "/berserk", source))
        settle()

        val grid = show<DownloadsFragment>(R.id.navigation_downloads).requireView()
            .findViewById<RecyclerView>(R.id.download_manga_grid)
        waitFor { grid.childCount == 1 }
        // Picks the delete item in the popup of the grid's only tile.
        pick(grid.getChildAt(0), R.id.popup_menu, R.id.d_delete)
        return grid
    }

    @Test
    fun deletingADownloadRemovesItsFolderAndRecord() {
        // Layout: filesDir/Renledor/Berserk/<chapter>, with one page file in each chapter folder.
        val dir = File(app.filesDir, "Renledor/Berserk")
        val chapters = (0..1).map { Chapter("Ch $it", "/berserk/$it", path = "$dir/$it") }
        chapters.forEach { File(it.path, "1.png").apply { parentFile!!.mkdirs() }.writeText("page") }
        val grid = deleteDownload(chapters)

        // observeForever with an empty observer keeps the LiveData active, so its value updates
        // without a lifecycle owner.
        val records = model.readDownload().apply { observeForever {} }
        val paths = { runBlocking(Dispatchers.IO) { model.readCurrent("Berserk", source) }!!.chapters.map { it.path } }
        // Done when the record is gone, the grid is empty and both chapter paths are cleared to
        // empty strings.
        waitFor { records.value?.isEmpty() == true && grid.childCount == 0 && paths() == listOf("", "") }
        assertFalse(dir.exists())
        // The parent storage folder is kept; only the title's own folder is removed.
        assertTrue(File(app.filesDir, "Renledor").exists())
    }

    @Test
    fun deletingADownloadKeepsTheFoldersAboveIt() {
        // The storage folder bears the title's name; only the title's own folder goes.
        val storage = File(app.filesDir, "Berserk")
        // The chapter sits three levels down, under the title's Berserk folder and a host folder,
        // inside a storage folder that is also named Berserk.
        val chapter = Chapter("Ch 0", "/berserk/0", path = "$storage/Berserk/readmanga.live/0")
        File(chapter.path, "1.png").apply { parentFile!!.mkdirs() }.writeText("page")
        // A page of a sibling title in the same storage folder.
        val other = File(storage, "Monster/readmanga.live/0/1.png").apply { parentFile!!.mkdirs(); writeText("page") }
        deleteDownload(listOf(chapter))
        // Stops once either the title's folder or the sibling's page is gone, so the assert
        // catches a delete that reached past the title's folder.
        waitFor { !File(storage, "Berserk").exists() || !other.exists() }
        assertTrue(other.exists())
    }
}
