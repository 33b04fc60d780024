/*
 * Turns reversed reading off. It clears and saves the flag, lays the pager out left to right and,
 * in paged mode only, tells the adapter that all its items changed.
 */
package com.renledor.ui.reader

import android.view.View
import androidx.viewpager2.widget.ViewPager2
import com.renledor.R
import com.renledor.core.db.model.ReaderSettings

class ReversedOffListener (private val settings:ReaderSettings, private val activity:ReaderActivity): View.OnClickListener{
    override fun onClick(v: View?) {
        settings.reversed = false
        activity.mangaViewModel.updateSettings(settings)
        activity.findViewById<ViewPager2>(R.id.manga_reader).layoutDirection =
            View.LAYOUT_DIRECTION_LTR
        // In webtoon mode the adapter refresh is skipped.
        if (!settings.webtoon) {
            activity.readerAdapter?.notifyDataSetChanged()
        }
    }
}
