/*
 * On click, fills the adapter with the activity's current chapter data, the selected position and
 * the dialog, refreshes the list, then shows the dialog.
 */
package com.renledor.ui.reader

import android.app.Dialog
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.renledor.R
import com.renledor.ui.reader.adapter.CDAdapter

class AllChaptersSelectListener(
    private val activity: ReaderActivity,
    private val allCDAdapter: CDAdapter,
    private val allChapters: Dialog,
    private val position: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Nothing happens while the activity has no chapter data loaded.
        activity.chapter?.let {
            allCDAdapter.apply {
                pos = position
                chapters = it
                dialog = allChapters
            }.notifyDataSetChanged()
            allChapters.show()
            // Scrolls the list so the selected entry is visible when the dialog opens.
            allChapters.findViewById<RecyclerView>(R.id.all_chapters).scrollToPosition(position)
        }
    }
}
