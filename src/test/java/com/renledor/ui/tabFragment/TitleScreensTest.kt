/*
 * Exercises the two title detail screens and the chapter list under Robolectric, building each
 * activity from an intent carrying the title's name, its path on the site, the source's base
 * address and a cover address. Setup obtains the view model whose repository the tests query for
 * stored favourites and reading state. Screens load and write to the database later, so each test
 * polls with waitFor, and database reads go through io, which blocks on a Dispatchers.IO coroutine
 * instead of querying on the main thread. Dialogs and popup menus are fetched from Robolectric's
 * shadows right after the click that opens them.
 */
package com.renledor.ui.tabFragment

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.renledor.R
import com.renledor.core.db.MangaDatabase
import com.renledor.core.db.model.FavoriteManga
import com.renledor.core.db.viewModel.MangaViewModel
import com.renledor.core.parser.openSites
import com.renledor.core.parser.sites.RuSources
import com.renledor.core.preference.PreferenceHelper
import com.renledor.ui.browser.BrowserActivity
import com.renledor.ui.tabFragment.chaptersActivity.ChaptersActivity
import com.renledor.ui.tabFragment.descActivity.AllMangaDesc
import com.renledor.ui.tabFragment.descActivity.MangaDesc
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import com.renledor.ui.reader.waitFor
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

/**
 * The title screens and the chapter list, started as the lists start them, on a ReadManga title of
 * the local stand-in for the sites (stubs/sites).
 */
@RunWith(RobolectricTestRunner::class)
class TitleScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Favourites are looked up by name together with this address, so the same name under another
     * source is a separate row.
     */
    private val source = RuSources.READMANGA.url!!
    private val name = "Сад каменных птиц"
    private lateinit var model: MangaViewModel

    @Before
    fun open() {
        model = openSites()
    }

    /**
     * Runs the job on an IO thread and blocks the test until its value returns.
     */
    private fun <T> io(job: () -> T): T = runBlocking(Dispatchers.IO) { job() }

    /**
     * url defaults to a title the site data has; the missing-title test passes a path the site
     * answers with a 404.
     */
    private fun title(screen: Class<*>, url: String = "/stone-bird-garden") = Intent(app, screen)
        .putExtra("nameMain", name).putExtra("urlManga", url).putExtra("source", source)
        .putExtra("imgUrl", "https://resrm.rmr.rocks/covers/stone-bird-garden.png")

    /**
     * An unlaid RecyclerView has no view holders, so it is measured 800 px wide and up to 1600 px
     * tall and laid out first; a position that doesn't fit in that height gives null and fails at
     * !!.
     */
    private fun RecyclerView.click(position: Int) {
        measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.AT_MOST))
        layout(0, 0, 800, measuredHeight)
        findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    @Test
    fun titleShowsAndGoesToANewCollection() {
        val screen = Robolectric.buildActivity(MangaDesc::class.java, title(MangaDesc::class.java)).setup().get()
        // The scroll view turns visible once details have loaded, which is when the fields can be
        // checked.
        waitFor { screen.findViewById<View>(R.id.scroll_manga).visibility == View.VISIBLE }
        assertEquals(name, screen.findViewById<TextView>(R.id.name).text.toString())
        assertEquals("Автор: Аяко Мори", screen.findViewById<TextView>(R.id.manga_author).text.toString())
        assertEquals("драма, мистика, фэнтези", screen.findViewById<TextView>(R.id.manga_genre).text.toString())
        // The label is the localized string, a space and the chapter count, here 4, matching the
        // list's item count.
        assertEquals(screen.getString(R.string.count_chapters) + " 4", screen.findViewById<Button>(R.id.manga_chapters).text.toString())
        assertEquals(4, screen.findViewById<RecyclerView>(R.id.chapters_list).adapter!!.itemCount)

        screen.findViewById<Button>(R.id.manga_favorite).performClick()
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        sheet.findViewById<Button>(R.id.collection_add)!!.performClick()
        // The add button reveals the form for a new collection.
        assertEquals(View.VISIBLE, sheet.findViewById<View>(R.id.collection_new)!!.visibility)
        sheet.findViewById<EditText>(R.id.collection_name)!!.setText("Отложено")
        sheet.findViewById<Button>(R.id.collection_create)!!.performClick()
        // Creating appends to the stored collection list, so the new name is last.
        assertEquals("Отложено", PreferenceHelper.getCollections(screen).last())
        // Position 2 is taken to be the collection just created, as the wait below expects the
        // favourite stored under that name.
        sheet.findViewById<RecyclerView>(R.id.collection_list)!!.click(2)

        waitFor { io { model.repository.mangaDao.searchFavManga(name, source) }?.collection == "Отложено" }
        // Picking a collection also closes the sheet.
        assertFalse(sheet.isShowing)
    }

    @Test
    fun otherTitleScreenAddsToAStoredCollectionAndRemoves() {
        val screen = Robolectric.buildActivity(AllMangaDesc::class.java, title(AllMangaDesc::class.java)).setup().get()
        waitFor { screen.findViewById<View>(R.id.scroll_all_manga).visibility == View.VISIBLE }
        assertEquals(name, screen.findViewById<TextView>(R.id.name_all).text.toString())

        screen.findViewById<Button>(R.id.desc_favorite).performClick()
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        // Position 0 is expected to file the title under the collection the wait below names.
        sheet.findViewById<RecyclerView>(R.id.collection_list)!!.click(0)
        waitFor { io { model.repository.mangaDao.searchFavManga(name, source) }?.collection == "Читаю" }

        // A favourite of the same name in another source stays.
        val other = RuSources.MINTMANGA.url!!
        // A favourite with the same name and path but the other source's address, to show that
        // removal matches on source as well.
        model.addFavManga(FavoriteManga(0, true, "Читаю", name, "", "/stone-bird-garden", 0, other))
        waitFor { io { model.repository.mangaDao.searchFavManga(name, other) } != null }
        // A second click on the favourite button of a title already in favourites removes it.
        screen.findViewById<Button>(R.id.desc_favorite).performClick()
        waitFor { io { model.repository.mangaDao.searchFavManga(name, source) } == null }
        assertNotNull(io { model.repository.mangaDao.searchFavManga(name, other) })
    }

    @Test
    fun missingTitleOffersTheBrowser() {
        // The site doesn't have this title: its reply is a 404.
        val screen = Robolectric.buildActivity(MangaDesc::class.java, title(MangaDesc::class.java, "/no-such-title")).setup().get()
        // The error dialog appears only after the failed load; ?. covers the time before any
        // dialog exists.
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.exception_browser).performClick()
        val browser = shadowOf(screen).nextStartedActivity
        assertEquals(BrowserActivity::class.java.name, browser.component!!.className)
        // The browser is opened on the source address joined with the title's path.
        assertEquals("$source/no-such-title", browser.dataString)
        // No details are stored for it.
        MangaDatabase.INSTANCE!!.openHelper.readableDatabase.query("SELECT COUNT(*) FROM current_manga").use {
            // COUNT(*) always yields one row, but the cursor starts before it, so moveToNext is
            // needed before reading column 0.
            it.moveToNext()
            assertEquals(0, it.getInt(0))
        }
    }

    @Test
    fun readMarksEveryChapterRead() {
        val title = Robolectric.buildActivity(MangaDesc::class.java, title(MangaDesc::class.java)).setup().get()
        waitFor { title.findViewById<View>(R.id.scroll_manga).visibility == View.VISIBLE }
        title.findViewById<Button>(R.id.all_chapters).performClick()
        // The button only records the start request; building ChaptersActivity from that intent
        // gives it the same extras.
        val screen = Robolectric.buildActivity(ChaptersActivity::class.java, shadowOf(title).nextStartedActivity).setup().get()
        waitFor { screen.findViewById<RecyclerView>(R.id.full_chapters_list).adapter?.itemCount == 4 }

        screen.findViewById<ImageButton>(R.id.setsBtn_manga).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // No popup is shown to tap, so the click goes straight to the listener the screen
        // registered, with the item whose id is readed.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.readed))

        // Passes once the stored reading state for this title has every chapter's state set to
        // true.
        waitFor { io { model.readCurrent(name, source) }!!.chapters.all { it.state } }
    }
}
