package com.renledor.ui.searchActivity

import android.view.View
import android.widget.TextView
import com.renledor.R
import com.renledor.core.parser.helper.ParserHelper
import com.facebook.shimmer.ShimmerFrameLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Suspend extension that fetches one page of results using the activity's current page and source.
 * On Main it then hides the shimmer, fills the adapter and shows the source name with the count.
 */
internal suspend fun SearchActivity.runSearch(query: String) {
    try {
        val result = ParserHelper.search(page, query, source, mangaViewModel, client, accessToken)
        // An empty result leaves the shimmer running and the list unchanged.
        if (result.isNotEmpty()) {
            withContext(Dispatchers.Main) {
                findViewById<ShimmerFrameLayout>(R.id.shimmer_view_container).visibility =
                    View.GONE
                findViewById<ShimmerFrameLayout>(R.id.shimmer_view_container).stopShimmerAnimation()
                resultAdapter?.setData(result)
                // The count is this page's size, for example "name (20)".
                findViewById<TextView>(R.id.count_search_manga).text =
                    "${source.name} (${result.size})"
            }
        }
    } catch (e: java.lang.Exception) {
        // Errors are only printed and leave the shimmer visible.
        e.printStackTrace()
    }
}
