/*
 * Records each Enter press on non-blank search text into search history.
 */
package com.renledor.ui.searchActivity

import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import com.renledor.R
import com.renledor.core.db.model.HistorySearch

class SearchKeyListener(val activity: SearchActivity) : View.OnKeyListener {

    override fun onKey(view: View?, keyCode: Int, event: KeyEvent?): Boolean {
        // Checking only ACTION_DOWN saves a keystroke once, not again on release.
        if (event?.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            val stringQuery = activity.findViewById<EditText>(R.id.search_view).text
            if (!stringQuery.isNullOrBlank()) {
                val search = HistorySearch(history = activity.findViewById<EditText>(R.id.search_view).text.toString())
                activity.mangaViewModel.addHistory(search)
            }
        }

        // Returns false even after saving, so Enter still reaches the field.
        return false
    }
}
