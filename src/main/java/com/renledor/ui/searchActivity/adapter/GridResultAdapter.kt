/*
 * Shows search results as cards with a poster and a name. A tap on a card opens MangaDesc with
 * that title's image URL, name, URL and source as extras. A tap on the popup button reports the
 * holder's adapter position to the SearchInterface with the tag "result". The list is filled
 * either in one go by setData, or page by page when SearchActivity appends to mangaArray and calls
 * notifyItemRangeInserted itself.
 */
package com.renledor.ui.searchActivity.adapter

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.renledor.R
import com.renledor.core.db.model.AllManga
import com.renledor.core.theme.ThemeHelper
import com.renledor.ui.tabFragment.descActivity.MangaDesc
import com.renledor.utils.glide.GlideApp
import com.renledor.utils.interfaces.SearchInterface

class GridResultAdapter(val listener: SearchInterface) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val themeHelper = ThemeHelper

    /**
     * SearchActivity adds to this list directly while paging, so every change to it must be
     * followed by a matching notify call, or the RecyclerView goes out of sync with the data.
     */
    var mangaArray: MutableList<AllManga> = arrayListOf()

    override fun getItemCount() = mangaArray.size


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val resultHolder = holder as ResultViewHolder
        mangaArray[position].run {
            resultHolder.nameManga.text = name
            resultHolder.gridCard.setOnClickListener {
                Intent(holder.itemView.context, MangaDesc::class.java).apply {

                    putExtra("imgUrl", imgUrl)
                    putExtra("nameMain", name)
                    putExtra("urlManga", urlManga)
                    putExtra("source", source)

                    ContextCompat.startActivity(holder.itemView.context, this, null)
                }
            }
            // Glide's timeout is given in milliseconds, so 300000 allows five minutes. If loading
            // fails, the view shows no_image instead. Any exception thrown while setting up the
            // request is printed and does not stop the bind.
            try {
                GlideApp.with(resultHolder.itemView.context).load(imgUrl)
                    .timeout(300000)
                    .centerInside()
                    .error(R.drawable.no_image).into(resultHolder.imgManga)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ResultViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_manga, parent, false),listener)

    /**
     * Replaces the whole list and redraws every row. This is unlike the paged append, which only
     * notifies the range of new items.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun setData(manga:List<AllManga>){
        mangaArray.clear()
        mangaArray.addAll(manga)
        notifyDataSetChanged()
    }


    /**
     * It is inner so it can use the adapter's themeHelper. The theme colours are applied once
     * here, when the holder is created, not on every bind.
     */
    inner class ResultViewHolder(itemView: View,listener: SearchInterface) :
        RecyclerView.ViewHolder(itemView) {
        val imgManga: ImageView = itemView.findViewById(R.id.poster_manga)
        val nameManga: TextView = itemView.findViewById(R.id.name_manga)
        val gridCard: CardView = itemView.findViewById(R.id.grid_card)
        val popupMenu : ImageButton = itemView.findViewById(R.id.popup_menu)

        init {
            // If colorBars or its default colour is null, the background is set to null.
            itemView.findViewById<LinearLayout>(R.id.grid_back).background = themeHelper.colorBars?.defaultColor?.let { ColorDrawable(it) }

            popupMenu.backgroundTintList = themeHelper.colorBars
            nameManga.setTextColor(themeHelper.colorText)

            // bindingAdapterPosition is read at click time, so the index reported is the holder's
            // current one.
            popupMenu.setOnClickListener {
                listener.getType(bindingAdapterPosition,popupMenu,"result")
            }
        }

    }
}
