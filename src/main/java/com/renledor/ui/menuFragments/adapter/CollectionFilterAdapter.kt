/*
 * Shows collection names as a single-choice list of radio buttons, with an "all" entry that
 * setData puts first and that stands in whenever no choice is set. The text for that entry is read
 * from resources in onAttachedToRecyclerView, so it is empty until the adapter is attached.
 * Binding checks the row whose text equals chosen, and a tap on any other row reports that name to
 * the listener.
 */
package com.renledor.ui.menuFragments.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import com.renledor.R
import com.renledor.utils.interfaces.CollectionInterface

class CollectionFilterAdapter(private val listener: CollectionInterface) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val collections: MutableList<String> = mutableListOf()
    /**
     * Name of the selected collection; an empty value is replaced by the "all" text at the next
     * bind, so an empty choice means "all".
     */
    var chosen = ""
    private var allCollection = ""

    inner class FilterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val collection: RadioButton = view.findViewById(R.id.collection_item)
    }

    override fun getItemCount() = collections.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val filterHolder = holder as FilterViewHolder
        if(chosen == "") {
            chosen = allCollection
        }
        filterHolder.collection.text = collections[position]
        // Matching is by exact text: with chosen "Read", only a row titled "Read" is checked, and
        // two rows with that same name would both be checked.
        filterHolder.collection.isChecked = collections[position] == chosen
        // Only an unchecked entry gets a click listener here; the current choice is never set up
        // to report itself again, and drops the listener a recycled holder brings along.
        if (!filterHolder.collection.isChecked)
            filterHolder.collection.setOnClickListener {
                // The name is passed with false as the second argument on every tap from this
                // list.
                listener.getCollection(collections[position], false)
            }
        else filterHolder.collection.setOnClickListener(null)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        allCollection = recyclerView.context.getString(R.string.collection_all)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_filter_collection, parent, false)
        return FilterViewHolder(view)
    }

    fun setData(
        list: List<String>,
        chosen: String,
    ) {
        collections.clear()
        collections.addAll(list)
        // The "all" entry is always kept at the top of the list
        if(!collections.contains(allCollection)) {
            collections.add(0, allCollection)
        }
        this.chosen = chosen

        notifyDataSetChanged()
    }
}
