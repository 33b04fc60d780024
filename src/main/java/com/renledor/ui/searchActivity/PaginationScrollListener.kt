/*
 * Scroll listener for the search results list that shows the pagination spinner and starts the
 * next-page load on an IO coroutine once the final item is on screen. SearchActivity's isLoading
 * flag is this listener's only check against repeat loads.
 */
package com.renledor.ui.searchActivity

import android.view.View
import android.widget.ProgressBar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.renledor.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PaginationScrollListener(private val activity: SearchActivity) : RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // Load the next page once the last item becomes visible
        if (!activity.isLoading && activity.resultManager?.findLastVisibleItemPosition() == activity.resultManager?.itemCount?.minus (1)){
            // The spinner is shown on the calling thread before the launch. With 20 items, this
            // fires when position 19 is the last visible one.
            activity.findViewById<ProgressBar>(R.id.pagination_progress).visibility = View.VISIBLE
            activity.lifecycleScope.launch(Dispatchers.IO) {
                activity.updateDataInBackground()
            }
        }
    }
}
