/*
 * Tests the launcher's catalogue, SearchFragment, against the local sites opened by openSites. It
 * covers the For You, All and Updates tabs of its ViewPager, the source sheet, a card's popup menu
 * and the search button. The screens load on the IO pool, so each check waits through idleUntil,
 * which runs the main looper until a condition holds or the time runs out. The steps depend on
 * each other: after the source switch, the All grid, the Updates badge and the card actions all
 * concern the newly picked source. row finds a laid-out RecyclerView child by the text of one of
 * its TextViews.
 */
package com.renledor.ui.menuFragments

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.renledor.R
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.ktx.storage
import com.renledor.core.db.model.Popular
import com.renledor.core.db.viewModel.MangaViewModel
import com.renledor.core.parser.openSites
import com.renledor.openLauncher
import com.renledor.ui.reader.ReaderActivity
import com.renledor.ui.searchActivity.SearchActivity
import com.renledor.ui.tabFragment.AllFragment
import com.renledor.ui.tabFragment.ForYouFragment
import com.renledor.ui.tabFragment.UpdateFragment
import com.renledor.ui.tabFragment.adapter.GridAllAdapter
import com.renledor.ui.tabFragment.adapter.GridNewAdapter
import com.renledor.ui.tabFragment.descActivity.AllMangaDesc
import java.io.ByteArrayInputStream
import java.time.Duration
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/** Runs the main looper until [done] holds, for [timeoutMs] at most: the screens load on the IO pool. */
fun idleUntil(timeoutMs: Long = 20_000, done: () -> Boolean) {
    // Unlike AccountTest's waitFor, this never returns quietly: it fails with "timed out" once the
    // time is up.
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(10)
    }
}

/**
 * Only laid-out children are searched, so the row must be on screen; first throws if none matches.
 */
fun RecyclerView.row(text: String, id: Int): View =
    (0 until childCount).map { getChildAt(it) }.first { it.findViewById<TextView>(id).text == text }

/** The catalogue, the launcher's first destination, against the site replacement. */
@RunWith(RobolectricTestRunner::class)
class CatalogueTest {
    private lateinit var model: MangaViewModel

    @Before
    fun open() {
        // openSites waits for the local sites and resets the database, so the favourites start
        // empty.
        model = openSites()
    }

    @Test
    fun pickSourceBrowseOpenAndAct() {
        // For You shows the stored popular titles, and the banner kept in storage.
        val png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="
        // The banner is uploaded before the launcher opens, so For You can find it when it loads.
        Firebase.storage.reference.child("advert/leftbanner.png").putStream(ByteArrayInputStream(Base64.getDecoder().decode(png)))
        // This single stored popular title is why the For You grid is expected to show exactly one
        // child.
        model.addPopularManga(Popular(0, "Тихая станция", "https://resrm.rmr.rocks/covers/quiet-station.png", "/quiet-station", "https://readmanga.live"))
        val activity = openLauncher() as FragmentActivity
        val catalogue = activity.supportFragmentManager.fragments.filterIsInstance<SearchFragment>().single()
        val view = catalogue.requireView()
        val forYou = catalogue.childFragmentManager.fragments.filterIsInstance<ForYouFragment>().single().requireView()
        idleUntil { forYou.findViewById<RecyclerView>(R.id.for_you_grid).childCount == 1 && forYou.findViewById<ImageView>(R.id.leftBanner).drawable != null }
        // Only the left banner is in storage, so the right one stays without a drawable.
        assertEquals(null, forYou.findViewById<ImageView>(R.id.rightBanner).drawable)

        val all = catalogue.childFragmentManager.fragments.filterIsInstance<AllFragment>().single()
            .requireView().findViewById<RecyclerView>(R.id.all_manga_grid)
        // The six titles the All grid must show once the source has been switched.
        val titles = listOf("Сад каменных птиц", "Последний маяк", "Город под снегом", "Повар северной башни", "Клинок и чернила", "Тихая станция")
        // The default source, ReadManga, loads first.
        idleUntil { (all.adapter as GridAllAdapter).mangaArray.size == 6 }

        // The sheet starts on the English sources; lang_source switches it to the Russian ones.
        view.findViewById<Button>(R.id.action_source_btn).performClick()
        // The source sheet is the dialog shown most recently.
        val sheet: Dialog = ShadowDialog.getLatestDialog()
        sheet.findViewById<TextView>(R.id.lang_source).performClick()
        // Idling lets the sheet's list rebuild with the Russian sources before a row is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        sheet.findViewById<RecyclerView>(R.id.source_dialog_rv).row("MintManga", R.id.source_name).performClick()

        // Waits until all six entries carry the new source, so entries left over from the default
        // source cannot pass the check.
        idleUntil { (all.adapter as GridAllAdapter).mangaArray.let { list -> list.size == 6 && list.all { it.source == "https://mintmanga.live" } } }
        assertEquals(titles, (all.adapter as GridAllAdapter).mangaArray.map { it.name })
        assertEquals("MintManga", view.findViewById<Button>(R.id.action_source_btn).text.toString())
        // The language toggle now reads ru, which shows which list the sheet is holding.
        assertEquals("ru", sheet.findViewById<TextView>(R.id.lang_source).text.toString())

        // The Updates tab shows the new chapters' badge.
        view.findViewById<ViewPager>(R.id.view_pager).currentItem = 2
        shadowOf(Looper.getMainLooper()).idle()
        val updates = catalogue.childFragmentManager.fragments.filterIsInstance<UpdateFragment>().single()
            .requireView().findViewById<RecyclerView>(R.id.new_manga_grid)
        // Both the adapter data and the laid-out children must number 4, so that row can find the
        // card.
        idleUntil { (updates.adapter as GridNewAdapter).mangaArray.size == 4 && updates.childCount == 4 }
        // count_chapter shows this title's number of new chapters, which is 3.
        assertEquals("3", updates.row("Сад каменных птиц", R.id.name_manga).findViewById<TextView>(R.id.count_chapter).text)

        view.findViewById<ViewPager>(R.id.view_pager).currentItem = 1
        shadowOf(Looper.getMainLooper()).idle()
        // After paging back, the test waits for the All grid to lay out its children again.
        idleUntil { all.childCount > 0 }
        val card = all.row("Последний маяк", R.id.name_manga)
        card.findViewById<View>(R.id.grid_card).performClick()
        val desc = shadowOf(activity).nextStartedActivity
        assertEquals(AllMangaDesc::class.java.name, desc.component!!.className)
        // The card passes its name, link path, cover and source to AllMangaDesc as extras.
        assertEquals("Последний маяк", desc.getStringExtra("nameMain"))
        assertEquals("/last-lighthouse", desc.getStringExtra("urlManga"))
        assertEquals("https://resmm.rmr.rocks/covers/last-lighthouse.png", desc.getStringExtra("imgUrl"))
        assertEquals("https://mintmanga.live", desc.getStringExtra("source"))

        // pick opens the card's popup and calls its listener directly with the chosen item, as a
        // tap on that item would.
        fun pick(item: Int) {
            card.findViewById<ImageButton>(R.id.popup_menu).performClick()
            val popup: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
            shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
        }
        pick(R.id.add)
        // Adding is written in the background, so the test polls the DAO until the favourite
        // appears.
        idleUntil { runBlocking(Dispatchers.IO) { model.repository.mangaDao.readFav() }.isNotEmpty() }
        val favourite = runBlocking(Dispatchers.IO) { model.repository.mangaDao.readFav() }.single()
        assertEquals(listOf("Последний маяк", "/last-lighthouse", "https://mintmanga.live"),
            listOf(favourite.name, favourite.urlManga, favourite.source))
        assertEquals("Added to favourites", ShadowToast.getTextOfLatestToast())

        // Read opens the reader at the last chapter: the title has three.
        pick(R.id.read)
        var reader: android.content.Intent? = null
        // The reader starts only after the chapters have loaded, so the started intent is polled
        // for and the first one found is kept.
        idleUntil { shadowOf(activity).nextStartedActivity?.also { reader = it } != null }
        assertEquals(ReaderActivity::class.java.name, reader!!.component!!.className)
        // The position is zero-based, so the last of three chapters is 2.
        assertEquals(2, reader!!.getIntExtra("position", -1))

        view.findViewById<ImageButton>(R.id.search_button).performClick()
        // The search button starts SearchActivity.
        assertEquals(SearchActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
