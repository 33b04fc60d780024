/*
 * Lists past search entries as text rows tinted with the theme's history colour. A tap on a row
 * reports its index to the SearchInterface with the tag "history". The caller then looks up the
 * entry in historyArray by that index.
 */
package com.renledor.ui.searchActivity.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.renledor.R
import com.renledor.core.db.model.HistorySearch
import com.renledor.core.theme.ThemeHelper
import com.renledor.utils.interfaces.SearchInterface

class HistoryAdapter(val listener: SearchInterface) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val themeHelper = ThemeHelper
    /**
     * Replaced as a whole from outside. Whoever assigns it must also notify the adapter, because
     * nothing here does.
     */
    var historyArray: List<HistorySearch> = listOf()

    override fun getItemCount() = historyArray.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) =
        (holder as HistoryViewHolder).let { historyHolder ->
            historyArray[position].let { entry ->
                historyHolder.history.text = entry.history
                // The position captured at bind time is the one passed to the listener.
                historyHolder.history.setOnClickListener {
                    listener.getType(position, null, "history")
                }
            }
        }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ) = HistoryViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_history, parent, false)
    )

    inner class HistoryViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val history: TextView = itemView.findViewById(R.id.history)

        // The tint is set once per holder, not on every bind.
        init {
            history.backgroundTintList = themeHelper.colorHistory
        }

    }
}
