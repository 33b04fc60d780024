/*
 * The scrolling-list counterpart of the pager callback. On each scroll event it looks up the item
 * at the activity's current position. Only when that item differs from the last one seen does it
 * record it and refresh the counter, chapter label and all-pages dialog, or pass a chapter
 * transition to the activity.
 */
package com.renledor.ui.reader

import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renledor.R
import com.renledor.ui.reader.model.ChapterTransition
import com.renledor.ui.reader.model.ReaderPage

class RecyclerPageScrollCallback( private val activity: ReaderActivity): RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // Nothing happens until the activity has a layout manager.
        activity.layoutManager?.let {
            val position = activity.currentPosition
            val current = activity.items?.getOrNull(position)
            // Comparing with currentPage keeps the work from repeating on every scroll event
            // within the same item. It is stored before the type check, so a transition is handled
            // once.
            if (current != null && activity.currentPage != current) {
                activity.currentPage = current
                if (current is ReaderPage) {
                    activity.findViewById<TextView>(R.id.count_page).text = "${current.index + 1}/${current.readerChapter?.pages?.size}"
                    // The chapter button shows the name of the chapter at this page's chapter
                    // index.
                    activity.findViewById<Button>(R.id.more_chapters).text = activity.chapter?.chapters?.get(current.chapter)?.name

                    activity.allPageDialog(current.readerChapter?.pages ?: listOf())
                } else if (current is ChapterTransition) {
                    activity.onChapterChange(current)
                }
            }
        }
    }
}
