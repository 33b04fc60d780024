/*
 * Switches from webtoon to paged mode on click, but only if webtoon is on. It updates the dialog's
 * description, clears and saves the flag, rebuilds the reader in manga mode, then moves the pager
 * to the item that was showing.
 */
package com.renledor.ui.reader

import android.view.View
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.renledor.R
import com.renledor.core.db.model.ReaderSettings
import com.google.android.material.bottomsheet.BottomSheetDialog

class WebtoonOffListener (private val settings:ReaderSettings, private val activity:ReaderActivity, private val dialog:BottomSheetDialog): View.OnClickListener{
    override fun onClick(v: View?) {
        //true to false
        if (settings.webtoon) {
            // Read before the mode switch so the same item can be shown afterwards.
            val position = activity.currentPosition
            dialog.findViewById<TextView>(R.id.or_desc)!!.text =
                activity.getString(R.string.reader_or_manga_desc)
            settings.webtoon = false
            activity.mangaViewModel.updateSettings(settings)
            // Called before the pager jump below, which passes false to setCurrentItem to move
            // without a smooth scroll.
            activity.mangaMode(null)
            //Keep the current position in the pager
            activity.findViewById<ViewPager2>(R.id.manga_reader).setCurrentItem(
                position,
                false
            )
        }
    }
}
