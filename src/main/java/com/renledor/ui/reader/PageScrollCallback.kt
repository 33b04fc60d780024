/*
 * Runs when the pager settles on an item. A page refreshes the counter, the chapter button label
 * and the all-pages dialog. A chapter transition goes to the activity's chapter-change handler.
 * Other items, and positions out of range, do nothing.
 */
package com.renledor.ui.reader

import android.widget.Button
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.renledor.R
import com.renledor.ui.reader.model.ChapterTransition
import com.renledor.ui.reader.model.ReaderPage

class PageScrollCallback( private val activity: ReaderActivity): ViewPager2.OnPageChangeCallback() {
    override fun onPageSelected(position: Int) {
        val current = activity.items?.getOrNull(position)
        if (current is ReaderPage) {
            // The index starts at 0, so the first of 20 pages reads 1/20. If the chapter is null,
            // the total shows as "null".
            activity.findViewById<TextView>(R.id.count_page).text = "${current.index + 1}/${current.readerChapter?.pages?.size}"
            activity.findViewById<Button>(R.id.more_chapters).text =activity.chapter?.chapters?.get(current.chapter)?.name

            // Passes an empty list when the page has no chapter pages.
            activity.allPageDialog(current.readerChapter?.pages ?: listOf())
        } else if (current is ChapterTransition) {
            activity.onChapterChange(current)
        }
    }
}
