/*
 * Drives the search screen under Robolectric: each test opens the launcher, clicks its search
 * button, and builds SearchActivity from the intent that click recorded, so the screen starts with
 * whatever that button puts in it. Setup obtains the site-backed view model and stores "ru" as the
 * source language before any screen is built. Tests then type into the search field or pick a
 * source row and poll with idleUntil, because results, genres and history fill their adapters
 * later. Assertions read the adapters' arrays directly as well as the visible match counter.
 */
package com.renledor.ui.searchActivity

import android.app.Dialog
import android.os.Looper
import android.view.KeyEvent
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.renledor.R
import com.renledor.core.db.viewModel.MangaViewModel
import com.renledor.core.parser.openSites
import com.renledor.openLauncher
import com.renledor.ui.menuFragments.idleUntil
import com.renledor.ui.menuFragments.row
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The search screen, opened from the catalogue's search button, against the site replacement. */
@RunWith(RobolectricTestRunner::class)
class SearchActivityTest {
    private lateinit var model: MangaViewModel

    @Before
    fun open() {
        model = openSites()
        // commit() writes the preference synchronously, so the value is already stored when
        // search() builds the screen.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("sourceLang", "ru").commit()
    }

    /** Opens the search screen as the catalogue's search button does. */
    private fun search(): SearchActivity {
        val launcher = openLauncher()
        launcher.findViewById<ImageButton>(R.id.search_button).performClick()
        // The click only records the start request on the launcher's shadow; nextStartedActivity
        // hands back that intent so the screen can be built from it.
        val intent = shadowOf(launcher).nextStartedActivity
        return Robolectric.buildActivity(SearchActivity::class.java, intent).setup().visible().get()
    }

    /**
     * Titles' names in the result adapter, in adapter order; the !! throws if the screen has not
     * created that adapter yet.
     */
    private fun SearchActivity.results() = resultAdapter!!.mangaArray.map { it.name }

    @Test
    fun queryListsMatchesAndEnterKeepsIt() {
        val activity = search()
        val field = activity.findViewById<EditText>(R.id.search_view)
        field.setText("маяк")
        // Setting the text starts the search, so the test waits for any result before checking the
        // exact list.
        idleUntil { activity.results().isNotEmpty() }
        assertEquals(listOf("Последний маяк"), activity.results())
        // The counter joins the source name with the number of matches, here one.
        assertEquals("ReadManga (1)", activity.findViewById<TextView>(R.id.count_search_manga).text.toString())

        // Only the key-down of Enter is sent, and it is what stores the query in history.
        field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        idleUntil { activity.historyAdapter!!.historyArray.isNotEmpty() }
        assertEquals(listOf("маяк"), activity.historyAdapter!!.historyArray.map { it.history })

        // With a query, another source runs it again there.
        activity.findViewById<RecyclerView>(R.id.source_list).row("MintManga", R.id.source_name).performClick()
        // Waits on the counter text rather than on results(), which still holds the old single
        // match and would pass at once.
        idleUntil { activity.findViewById<TextView>(R.id.count_search_manga).text.toString() == "MintManga (1)" }
        // single() also checks that exactly one match came back from the other source.
        assertEquals("https://mintmanga.live", activity.resultAdapter!!.mangaArray.single().source)
    }

    @Test
    fun genresOfAnotherSourceFilterTheResults() {
        val activity = search()
        // With no query typed, picking another source loads its genres and opens the filter sheet
        // read below.
        activity.findViewById<RecyclerView>(R.id.source_list).row("MintManga", R.id.source_name).performClick()
        idleUntil { activity.genreAdapter!!.genreArray.size == 8 }
        val sheet: Dialog = ShadowDialog.getLatestDialog()
        val genres = sheet.findViewById<RecyclerView>(R.id.search_genreFilters)
        // The adapter holds eight genres before the sheet's list has bound its rows, so both are
        // awaited before a row is clicked.
        idleUntil { genres.childCount == 8 }
        genres.row("мистика", R.id.grid).performClick()
        // Apply runs the search with the one checked genre.
        sheet.findViewById<Button>(R.id.search_filterApply).performClick()
        idleUntil { activity.results().isNotEmpty() }
        assertEquals(listOf("Сад каменных птиц", "Тихая станция"), activity.results())
        assertEquals("MintManga (2)", activity.findViewById<TextView>(R.id.count_search_manga).text.toString())
        // toSet().single() checks that every result comes from the one picked source.
        assertEquals("https://mintmanga.live", activity.resultAdapter!!.mangaArray.map { it.source }.toSet().single())
    }

    @Test
    fun anotherSourcesGenresStartUnchecked() {
        val activity = search()
        val sources = activity.findViewById<RecyclerView>(R.id.source_list)
        sources.row("MintManga", R.id.source_name).performClick()
        idleUntil { activity.genreAdapter!!.genreArray.size == 8 }
        val genres = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.search_genreFilters)
        idleUntil { genres.childCount == 8 }
        // This leaves a genre checked on the first picked source.
        genres.row("мистика", R.id.grid).performClick()

        // A query typed and erased brings the sources back; the next one's genres start unchecked.
        val field = activity.findViewById<EditText>(R.id.search_view)
        // Typing and then erasing a query brings the source list back so another row can be
        // clicked.
        field.setText("маяк")
        field.setText("")
        // Keeps the current genre list so the wait below can tell, by identity with !==, when
        // another source's list replaces it.
        val mint = activity.genreAdapter!!.genreArray
        sources.row("ReadManga", R.id.source_name).performClick()
        idleUntil { activity.genreAdapter!!.genreArray !== mint }
        // Every genre of the new source must start unchecked and nothing may sit in genreSearch,
        // so the earlier check doesn't carry across sources.
        assertEquals(List(activity.genreAdapter!!.genreArray.size) { false }, activity.genreAdapter!!.genreState)
        assertEquals(emptyList<Any>(), activity.genreAdapter!!.genreSearch)
    }
}
