/*
 * Lists collection names, each with a delete button. A delete removes the name from collections,
 * saves the remaining list through PreferenceHelper.setCollections, reports the name to the
 * CollectionInterface listener with true, and then animates the row away. The list is public and
 * is filled from outside, so additions need their own notify call.
 */
package com.renledor.ui.menuFragments.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renledor.R
import com.renledor.core.preference.PreferenceHelper
import com.renledor.core.theme.ThemeHelper
import com.renledor.utils.interfaces.CollectionInterface

class SettingCollectionAdapter(private val listener: CollectionInterface) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * With duplicate names, both remove and indexOf act on the first match, so the removed row and
     * the notified index agree.
     */
    val collections = mutableListOf<String>()
    private val prefHelper = PreferenceHelper
    private val themeHelper = ThemeHelper

    override fun getItemCount() = collections.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as SettingViewHolder
        viewHolder.collection.text = collections[position]
        val collectName = collections[position]
        // The listener captures the name rather than the position, so it still targets the right
        // entry after other rows shift.
        viewHolder.delete.setOnClickListener {
            // The bound position goes stale after earlier removals, so look the item up again
            val index = collections.indexOf(collectName)
            collections.remove(collectName)
            prefHelper.setCollections(viewHolder.itemView.context, collections)
            listener.getCollection(collectName, true)
            // The notify call is skipped when the name was already absent, because indexOf
            // returned -1.
            if (index >= 0) notifyItemRangeRemoved(index, 1)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return SettingViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_collection, parent, false)
        )
    }

    inner class SettingViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val collection: TextView = view.findViewById(R.id.collection)
        val delete: ImageButton = view.findViewById(R.id.collection_delete)
        /**
         * Colors are set once per holder at creation; rebinding does not reapply them.
         */
        init {
            collection.setTextColor(themeHelper.colorText)
            delete.backgroundTintList = themeHelper.colorDialog
        }
    }
}
