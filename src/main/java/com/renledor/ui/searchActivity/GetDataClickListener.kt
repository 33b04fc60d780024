/*
 * Runs a genre search when the button is pressed. It closes the filter dialog, then on an IO
 * coroutine bound to the activity's lifecycle asks ParserHelper for the first page of results for
 * the chosen genres and source. On the main thread it hides the shimmer placeholder and passes the
 * results to the result adapter.
 */
package com.renledor.ui.searchActivity

import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.renledor.R
import com.renledor.core.parser.helper.ParserHelper
import com.facebook.shimmer.ShimmerFrameLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GetDataClickListener(private val activity: SearchActivity) : View.OnClickListener {

    override fun onClick(view: View) {
        activity.filterDialog?.cancel()
        activity.lifecycleScope.launch(Dispatchers.IO) {
            try {
                // The page is reset before the request so the search always asks for the first
                // page.
                activity.page = 1
                val list = ParserHelper.searchByGenres(
                    activity.filterGenres,
                    activity.page,
                    activity.source,
                    activity.mangaViewModel,
                    activity.client
                )
                // Views may only be changed on the main thread, so the results are delivered
                // there.
                withContext(Dispatchers.Main) {
                    val shimmerFrameLayout = activity.findViewById<ShimmerFrameLayout>(R.id.shimmer_view_container)
                    shimmerFrameLayout.visibility = View.GONE
                    shimmerFrameLayout.stopShimmerAnimation()
                    activity.resultAdapter?.setData(list)
                    activity.findViewById<TextView>(R.id.count_search_manga).text = (activity.source.name +
                            " (" + activity.resultAdapter?.itemCount + ')')
                }
            } catch (e: Exception) {
                // On failure the trace is only printed. The shimmer keeps running and the result
                // list stays as it was.
                e.printStackTrace()
            }
        }
    }
}
