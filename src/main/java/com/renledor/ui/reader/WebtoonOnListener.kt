/*
 * Switches from paged to webtoon mode on click, but only if webtoon is off. It updates the
 * dialog's description, sets and saves the flag, rebuilds the reader in webtoon mode, then scrolls
 * the list to the item that was showing.
 */
package com.renledor.ui.reader

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renledor.R
import com.renledor.core.db.model.ReaderSettings
import com.google.android.material.bottomsheet.BottomSheetDialog

class WebtoonOnListener (private val settings:ReaderSettings, private val activity:ReaderActivity, private val dialog:BottomSheetDialog): View.OnClickListener{
    override fun onClick(v: View?) {
        //false to true
        if (!settings.webtoon) {
            // Read before the mode switch so the same item can be shown afterwards.
            val position = activity.currentPosition
            dialog.findViewById<TextView>(R.id.or_desc)!!.text =
                activity.getString(R.string.reader_or_web_desc)
            settings.webtoon = true
            activity.mangaViewModel.updateSettings(settings)
            // Called before the list scroll below, which jumps straight to the position without
            // animating.
            activity.webtoonMode(null)
            //Keep the current position in the list
            activity.findViewById<RecyclerView>(R.id.manga_web).scrollToPosition(
                position
            )
        }
    }
}
