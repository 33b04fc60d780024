/*
 * Shows a given number of placeholder rows inflated from item_manga_shimmer. The rows carry no
 * data, so binding is empty and only the size of shimmerArray decides how many appear.
 */
package com.renledor.ui.tabFragment.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.renledor.R

class ShimmerAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var shimmerArray: MutableList<Int> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_manga_shimmer, parent, false)
        return ShimmerViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    }

    override fun getItemCount(): Int {
        return shimmerArray.size
    }

    /**
     * Appends the values 1 to countShimmer, so 6 adds six rows. Zero or a negative number adds
     * none. A second call adds more rows rather than replacing the first ones, and every call ends
     * with a full refresh.
     */
    fun setData(countShimmer: Int) {
        for (i in 1..countShimmer)
            shimmerArray.add(i)
        notifyDataSetChanged()
    }

    inner class ShimmerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
