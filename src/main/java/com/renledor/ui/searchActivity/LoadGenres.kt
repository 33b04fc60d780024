/*
 * Prepares the search screen for a newly chosen source. It fetches genres on the caller's
 * dispatcher and stores the new source. Then, on the main thread, it empties the results, reloads
 * the genre adapter with every genre unchecked, and switches from the filter panel to the result
 * panel with the shimmer running.
 */
package com.renledor.ui.searchActivity

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.renledor.R
import com.renledor.core.db.model.Source
import com.renledor.core.parser.helper.ParserHelper
import com.facebook.shimmer.ShimmerFrameLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadGenres(
    activity: SearchActivity,
    newSource: Source,
    oldSource: Source
) {
    // Genres come from the repository of oldSource; the activity then switches to newSource
    val genres = ParserHelper.getRepository(oldSource.url)
        ?.getGenres(activity.client, oldSource.url!!, activity.accessToken.orEmpty())
        ?: emptyList()

    // This is set only after the fetch returns. If getGenres throws, activity.source keeps the old
    // source.
    activity.source = newSource

    withContext(Dispatchers.Main) {
        activity.hideKeyboard()
        activity.resultAdapter?.setData(emptyList())
        activity.genreAdapter?.let {
            // If no repository matches the URL, genres is empty, so the adapter ends up with no
            // entries.
            it.genreArray = genres
            // One unchecked entry per genre; the previous genres' checks are dropped.
            it.genreState.clear()
            // genreSearch is also cleared so no earlier selection carries into the next search.
            it.genreSearch.clear()
            for (i in genres.indices) {
                it.genreState.add(false)
            }
            it.notifyDataSetChanged()
        }
        activity.findViewById<Button>(R.id.genre_edit).visibility = View.VISIBLE
        activity.findViewById<Button>(R.id.search_more).visibility = View.GONE
        activity.findViewById<LinearLayout>(R.id.fragment_filter).visibility = View.GONE
        activity.findViewById<LinearLayout>(R.id.fragment_result).visibility = View.VISIBLE
        // The shimmer stays visible until a search delivers results and hides it.
        activity.findViewById<ShimmerFrameLayout>(R.id.shimmer_view_container).let {
            it.visibility = View.VISIBLE
            it.startShimmerAnimation()
        }
        activity.findViewById<TextView>(R.id.count_search_manga).text = "Найдено (0)"
        activity.shouldShow.value = true
    }
}
