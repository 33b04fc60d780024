package com.renledor.ui.searchActivity

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.LinearLayout
import com.renledor.R

class SearchTextWatcher(private val activity: SearchActivity) : TextWatcher {

    override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) { }

    override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) { }

    override fun afterTextChanged(editable: Editable?) {
        // Any non-blank edit starts a new search. Clearing the field, or leaving only whitespace,
        // forgets the query and brings back the filter panel without searching.
        if (editable.toString().isNotBlank()) {
            activity.findViewById<LinearLayout>(R.id.fragment_filter).visibility = View.GONE
            activity.findViewById<LinearLayout>(R.id.fragment_result).visibility = View.VISIBLE
            // The query is stored before the search runs.
            activity.search = editable.toString()
            activity.search(editable.toString())
        } else {
            activity.search = ""
            activity.findViewById<LinearLayout>(R.id.fragment_result).visibility = View.GONE
            activity.findViewById<LinearLayout>(R.id.fragment_filter).visibility = View.VISIBLE
        }
    }
}
