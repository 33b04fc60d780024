/*
 * Shows collection names as tappable rows and passes the tapped name to the CollectionInterface
 * listener, with false as its second argument. setData copies the given names into the adapter's
 * own list and redraws every row, and each row's delete button stays hidden.
 */
package com.renledor.ui.tabFragment.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.renledor.R
import com.renledor.core.theme.ThemeHelper
import com.renledor.utils.interfaces.CollectionInterface

class CollectionAdapter(val listener : CollectionInterface) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The adapter owns this list: setData clears and refills it, so later changes to the list
     * passed in are not seen.
     */
    val collections : MutableList<String> = ArrayList()
    val themeHelper = ThemeHelper

    override fun getItemCount(): Int {
        return collections.count()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val mhHolder = holder as CollectionHolder
        mhHolder.collection.text = collections[position]

        // Reads the name at the bound position when tapped, from the list as it is at that time.
        mhHolder.layout.setOnClickListener{
            listener.getCollection(collections[position], false)
        }
    }
    @SuppressLint("NotifyDataSetChanged")
    fun setData(list: List<String>){
        collections.clear()
        collections.addAll(list)

        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return CollectionHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_collection,parent, false))
    }

    //Holds the views of one collection row; the delete button is hidden here
    inner class CollectionHolder(view: View): RecyclerView.ViewHolder(view){

        val layout : RelativeLayout = view.findViewById(R.id.row_collection)
        val collection : TextView = view.findViewById(R.id.collection)
        private val delete : ImageButton = view.findViewById(R.id.collection_delete)

        /**
         * Runs once per created holder, so a recycled row keeps the hidden delete button and the
         * theme color.
         */
        init {
            delete.visibility = View.GONE
            collection.setTextColor(themeHelper.colorText)

        }
    }
}
