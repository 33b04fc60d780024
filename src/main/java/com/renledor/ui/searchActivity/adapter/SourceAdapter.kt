/*
 * Shows a list of Source entries as rows with a name and an icon, and reports a tapped row to the
 * SearchInterface listener. setData swaps in a new list and redraws every row. onCreateViewHolder
 * inflates item_source into a SourceHolder, and onBindViewHolder fills it from sourceArray at the
 * same position.
 */
package com.renledor.ui.searchActivity.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.renledor.R
import com.renledor.core.db.model.Source
import com.renledor.core.theme.ThemeHelper
import com.renledor.utils.glide.GlideApp
import com.renledor.utils.interfaces.SearchInterface

class SourceAdapter(val listener: SearchInterface): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Replaced as a whole by setData, which also tells the view to redraw.
     */
    var sourceArray: List<Source> = emptyList()
    val themeHelper = ThemeHelper

    override fun getItemCount(): Int {
        return sourceArray.count()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val mhHolder = holder as SourceHolder
        val data = sourceArray[position]
        mhHolder.source.text = data.name
        // If starting the icon load fails, the error is printed and the row still shows its name.
        try{
            GlideApp.with(mhHolder.image).load(data.icon).into(mhHolder.image)
        }catch (e: Exception){
            e.printStackTrace()
        }
        // Passes the bound Source by name, with 0 and null as the other arguments.
        mhHolder.layout.setOnClickListener {
            listener.getType(0, null, source = data)
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setData(source: List<Source>){
        sourceArray = source
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return SourceHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_source,parent, false))
    }

    //Holds the views of one source row
    inner class SourceHolder(view: View): RecyclerView.ViewHolder(view){
        val source: TextView = view.findViewById(R.id.source_name)
        val image: ImageView = view.findViewById(R.id.source_img)
        val layout: RelativeLayout = view.findViewById(R.id.row_source)

        init {
            source.setTextColor(themeHelper.colorText)
        }
    }
}
