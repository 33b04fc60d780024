/*
 * Runs a manga search screen: a text query or a genre filter against a chosen source, with results
 * in a paged three-column grid, a horizontal search-history strip and a bottom-sheet genre picker.
 * onCreate builds every adapter, listener and dialog, then restores the saved source on the IO
 * dispatcher. search() clears old results, shows the shimmer placeholder and starts runSearch from
 * page 1. Adapters call back through getType, which branches on a type string to rerun a history
 * query, open a result's popup menu or record chosen genres. The fields search, page, source,
 * genreMode and filterGenres are shared by these callbacks and the listener classes that receive
 * this activity.
 */
package com.renledor.ui.searchActivity

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.renledor.R
import com.renledor.core.db.model.Source
import com.renledor.core.db.viewModel.MangaViewModel
import com.renledor.core.network.NetworkHelper
import com.renledor.core.parser.sites.EnSources
import com.renledor.core.parser.sites.RuSources
import com.renledor.ui.base.activity.BaseActivity
import com.renledor.ui.searchActivity.adapter.GenreAdapter
import com.renledor.ui.searchActivity.adapter.GridResultAdapter
import com.renledor.ui.searchActivity.adapter.HistoryAdapter
import com.renledor.ui.searchActivity.adapter.SourceAdapter
import com.renledor.ui.searchActivity.model.Genres
import com.renledor.ui.tabFragment.adapter.ShimmerAdapter
import com.renledor.utils.interfaces.SearchInterface
import com.renledor.widgets.fastScroll.RFastScroller
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomsheet.BottomSheetDialog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SearchActivity : BaseActivity(), SearchInterface {

    /**
     * The adapters are null until onCreate assigns them, so they are reached with safe calls
     * everywhere.
     */
    var shimmerAdapter: ShimmerAdapter? = null
    var historyAdapter: HistoryAdapter? = null
    var resultAdapter: GridResultAdapter? = null
    var resultManager: GridLayoutManager? = null
    var genreAdapter: GenreAdapter? = null
    var sourceAdapter: SourceAdapter? = null

    val mangaViewModel: MangaViewModel by viewModels()

    /**
     * The getter runs again on every read, fetching the stored token for the REMANGA source name
     * each time.
     */
    val accessToken
        get() = prefHelper.getAccessToken(this, RuSources.REMANGA.name)

    /**
     * Each read constructs a new NetworkHelper and returns its client.
     */
    val client
        get() = NetworkHelper(this).client

    var filterDialog: BottomSheetDialog? = null
    var searchDialog: BottomSheetDialog? = null

    /**
     * This is the number of placeholder cells handed to shimmerAdapter while results load.
     */
    val shimmerCount = 12
    /**
     * Holds the last query passed to search(); getType checks it to choose between rerunning a
     * search and loading genres.
     */
    var search: String = ""
    var isLoading: Boolean = false
    /**
     * Set when a source is picked with a blank query; while true, the clear button resets the
     * screen instead of closing it.
     */
    var genreMode: Boolean = false
    var filterGenres: List<Genres> = emptyList()
    /**
     * A one-shot trigger: its observer shows the filter dialog and sets it back to false, so each
     * true value opens the dialog once.
     */
    val shouldShow = MutableLiveData(false)
    /**
     * search() resets this to 1 for every new query.
     */
    var page = 1
    /**
     * This is the default until the restore step in onCreate runs.
     */
    var source: Source = RuSources.READMANGA


    /**
     * When a theme colour is null, the ?.let chains assign a null background instead of a
     * ColorDrawable.
     */
    override fun chooseTheme() {
        super.chooseTheme()
        findViewById<AppBarLayout>(R.id.appbarSettings).background =
            themeHelper.colorBars?.defaultColor?.let { ColorDrawable(it) }
        findViewById<ImageButton>(R.id.search_clear).backgroundTintList =
            themeHelper.colorBars
        findViewById<ImageButton>(R.id.search_clear).imageTintList =
            themeHelper.colorImageButton
        findViewById<Button>(R.id.search_more).backgroundTintList =
            themeHelper.colorBack
        findViewById<EditText>(R.id.search_view).setTextColor(
            themeHelper.colorText
        )
        findViewById<LinearLayout>(R.id.search_activity).background =
            themeHelper.colorBack?.defaultColor?.let { ColorDrawable(it) }

        findViewById<TextView>(R.id.search_sourceName).setTextColor(
            themeHelper.colorText
        )
        findViewById<Button>(R.id.clear_btn).backgroundTintList =
            themeHelper.colorBack
        findViewById<TextView>(R.id.search_historyText).setTextColor(
            themeHelper.colorText
        )
        findViewById<TextView>(R.id.count_search_manga).setTextColor(
            themeHelper.colorText
        )
    }


    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.seacrh)

        // The result grid's manager is kept in a field so other code can read the scroll position
        // from it.
        resultManager = GridLayoutManager(this, 3, LinearLayoutManager.VERTICAL, false)

        // Focuses the query field and forces the soft keyboard open; onPause and hideKeyboard
        // close it again.
        findViewById<EditText>(R.id.search_view).requestFocus()
        val inputManager = getSystemService(
            Context.INPUT_METHOD_SERVICE
        ) as InputMethodManager
        inputManager.toggleSoftInput(
            InputMethodManager.SHOW_FORCED,
            0
        )
        findViewById<EditText>(R.id.search_view).setOnKeyListener(SearchKeyListener(this))
        findViewById<EditText>(R.id.search_view).addTextChangedListener(SearchTextWatcher(this))
        findViewById<ImageButton>(R.id.search_clear).setOnClickListener {
            // A tap on an empty screen closes the activity, while a tap with text, results or
            // genre mode active resets the screen instead. For example, the first tap clears "abc"
            // and its results, and a second tap then finishes. If resultAdapter were null, null ==
            // 0 is false, so the reset branch would run.
            if (findViewById<EditText>(R.id.search_view).text.isBlank() && resultAdapter?.itemCount == 0 && !genreMode
            ) {
                hideKeyboard()
                this.finish()
            } else {
                genreMode = false
                findViewById<EditText>(R.id.search_view).setText("")
                findViewById<TextView>(R.id.count_search_manga).text = ""
                resultAdapter?.setData(emptyList())
                genreAdapter?.let {
                    it.genreSearch.clear()
                    // Every entry in genreState is set to false across genreArray's indices, and
                    // genreSearch is emptied, so no genre stays checked.
                    for (i in it.genreArray.indices) {
                        it.genreState[i] = false
                    }
                    it.notifyDataSetChanged()
                }

                // Leaving genre mode hides the genre edit button and brings back the search_more
                // button.
                findViewById<Button>(R.id.genre_edit).visibility = View.GONE
                findViewById<Button>(R.id.search_more).visibility = View.VISIBLE
            }
        }


        sourceAdapter = SourceAdapter(this)
        findViewById<RecyclerView>(R.id.source_list).adapter = sourceAdapter
        findViewById<RecyclerView>(R.id.source_list).layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        sourceAdapter?.let {
            // Only the value "ru" selects the Russian source list; a missing key defaults to "en",
            // and any other value gets the English list.
            if (PreferenceManager.getDefaultSharedPreferences(this)
                    .getString("sourceLang", "en") == "ru"
            ) {
                it.setData(
                    RuSources.RuSources
                )
            } else {
                it.setData(
                    EnSources.EnSources
                )
            }
        }

        shimmerAdapter = ShimmerAdapter()
        findViewById<RecyclerView>(R.id.shimmer_search_list).adapter = shimmerAdapter
        findViewById<RecyclerView>(R.id.shimmer_search_list).layoutManager =
            GridLayoutManager(this, 3, LinearLayoutManager.VERTICAL, false)
        // Fills the placeholder grid with shimmerCount cells, which is 12.
        shimmerAdapter?.setData(shimmerCount)

        findViewById<Button>(R.id.clear_btn).setOnClickListener {
            // Clears the stored history; the readHistory observer below then refreshes the strip.
            mangaViewModel.deleteHistory()
        }

        historyAdapter = HistoryAdapter(this)
        findViewById<RecyclerView>(R.id.history_search).adapter = historyAdapter
        findViewById<RecyclerView>(R.id.history_search).layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        // Each emission replaces the adapter's whole array and redraws every item.
        mangaViewModel.readHistory.observe(this) {
            historyAdapter?.let { adapter ->
                adapter.historyArray = it
                adapter.notifyDataSetChanged()
            }
        }

        resultAdapter = GridResultAdapter(this)
        findViewById<RecyclerView>(R.id.result_manga).adapter = resultAdapter
        findViewById<RecyclerView>(R.id.result_manga).layoutManager = resultManager

        // The scroll listener gets the activity so it can read and change the page and search
        // state.
        findViewById<RecyclerView>(R.id.result_manga).addOnScrollListener(
            PaginationScrollListener(
                this
            )
        )


        // Attaches a fast-scroll handle to the result grid, using blue for both colour arguments.
        RFastScroller(
            findViewById(R.id.result_manga),
            ContextCompat.getColor(this, R.color.blue),
            ContextCompat.getColor(this, R.color.blue)
        )

        // The dialog is built once here and reused on every show.
        filterDialog = BottomSheetDialog(this, R.style.BottomSheet)

        filterDialog?.let {
            it.setContentView(R.layout.dialog_genre_filter)
            it.setCancelable(true)
        }
        // The dialog's views exist only after setContentView above, so these lookups must come
        // after it.
        filterDialog?.findViewById<RelativeLayout>(R.id.search_filterRoot)?.backgroundTintList =
            themeHelper.colorDialog
        filterDialog?.findViewById<TextView>(R.id.search_filterName)?.setTextColor(
            themeHelper.colorText
        )

        genreAdapter = GenreAdapter(this)
        // The genre grid lives inside the dialog, two columns wide.
        filterDialog?.findViewById<RecyclerView>(R.id.search_genreFilters)?.adapter = genreAdapter
        filterDialog?.findViewById<RecyclerView>(R.id.search_genreFilters)?.layoutManager =
            GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false)

        findViewById<Button>(R.id.genre_edit).setOnClickListener {
            filterDialog?.show()
        }

        // Resetting to false inside the observer stops the dialog from opening again on the next
        // true emission.
        shouldShow.observe(this) {
            if (it) {
                filterDialog?.show()
                shouldShow.value = false
            }
        }

        // Restoring the source runs off the main thread, so the field source may briefly hold its
        // default value.
        lifecycleScope.launch(Dispatchers.IO) {
            restoreSourceAndSetupDialog(this@SearchActivity)
        }
    }


    /**
     * Closes the keyboard whenever the screen loses the foreground.
     */
    override fun onPause() {
        super.onPause()
        hideKeyboard()
    }

    /**
     * Old results and the count label are cleared before the shimmer starts, so stale items never
     * show beside the placeholder.
     */
    fun search(query: String) {
        findViewById<TextView>(R.id.count_search_manga).text = ""
        resultAdapter?.setData(emptyList())

        findViewById<ShimmerFrameLayout>(R.id.shimmer_view_container).apply {
            visibility = View.VISIBLE
            startShimmerAnimation()
        }

        // A new query always starts from the first page.
        page = 1
        lifecycleScope.launch(Dispatchers.IO) {
            // The query is stored in search inside the IO coroutine, just before runSearch
            // receives it.
            search = query
            runSearch(search)
        }
    }


    /*------------Search-Interface-------------------*/
    override fun getType(
        pos: Int,
        imageButton: ImageButton?,
        type: String,
        source: Source?
    ) {
        // A non-null source is handled before the type switch, so one call can both change source
        // and run its type branch. With a query present, the source is switched, the search reruns
        // and the source dialog closes. With a blank query, genre mode starts and that source's
        // genres load.
        source?.let {
            if (search.isNotBlank()) {
                this.source = it
                search(search)
                searchDialog?.cancel()
            } else {
                genreMode = true
                lifecycleScope.launch(Dispatchers.IO) {
                    loadGenres(
                        this@SearchActivity,
                        it,
                        it
                    )
                }
            }
        }

        // Type strings other than these three are ignored.
        when (type) {
            "history" -> {
                if (pos >= 0) {
                    // The history entry's text is copied into the field, the filter panel is
                    // hidden and the result panel shown, then the search runs.
                    val query = historyAdapter?.historyArray?.get(pos)?.history
                    if (query != null) {
                        findViewById<EditText>(R.id.search_view).setText(
                            query
                        )
                        findViewById<LinearLayout>(R.id.fragment_filter).visibility =
                            View.GONE
                        findViewById<LinearLayout>(R.id.fragment_result).visibility =
                            View.VISIBLE
                        search(query)
                    }
                }
            }
            "result" -> {
                if (pos >= 0) {
                    // The popup menu is anchored to the tapped image button; with no button,
                    // nothing appears.
                    val manga = resultAdapter?.mangaArray?.get(pos)
                    if (manga != null) {
                        imageButton?.let { imageButton ->
                            val popupMenu = PopupMenu(
                                popupContext,
                                imageButton
                            )
                            popupMenu.inflate(R.menu.popup_menu)
                            popupMenu.setOnMenuItemClickListener(
                                PopupMenuItemClickListener(this, manga)
                            )
                            popupMenu.show()
                        }
                    }
                }
            }
            "filter" -> {
                // A null genre adapter yields an empty list here.
                filterGenres = genreAdapter?.genreSearch ?: emptyList()
                // The apply button is wired only when at least one genre is selected.
                if (filterGenres.isNotEmpty()) {
                    filterDialog?.findViewById<Button>(R.id.search_filterApply)
                        ?.setOnClickListener(GetDataClickListener(this))
                }
            }
        }
    }

    fun hideKeyboard() {
        val imm: InputMethodManager =
            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the query field's window token to close the keyboard for this window.
        imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.search_view).windowToken, 0)
    }
}
