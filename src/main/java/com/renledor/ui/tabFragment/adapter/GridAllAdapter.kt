/*
 * Shows a grid of manga cards from mangaArray, each with a name, a cover image loaded through
 * Glide and a menu button. Holders take their theme colours once when created, and binding fills
 * in the name and cover and wires two clicks. Tapping the card opens AllMangaDesc with the manga's
 * image URL, name, URL and source. Tapping the menu button passes the position, the button and the
 * tag "allManga" to the AdapterInterface given to the constructor.
 */
package com.renledor.ui.tabFragment.adapter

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
import androidx.recyclerview.widget.RecyclerView
import com.renledor.R
import com.renledor.core.db.model.AllManga
import com.renledor.core.theme.ThemeHelper
import com.renledor.ui.tabFragment.descActivity.AllMangaDesc
import com.renledor.utils.glide.GlideApp
import com.renledor.utils.interfaces.AdapterInterface

class GridAllAdapter(val listener: AdapterInterface) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Callers change this public list directly, so they must also call one of the adapter's notify
     * methods for the grid to update.
     */
    var mangaArray: MutableList<AllManga> = mutableListOf()

    override fun getItemCount(): Int {
        return mangaArray.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val root = LayoutInflater.from(parent.context).inflate(R.layout.item_manga, parent, false)
        return AllViewHolder(root)
    }

    val themeHelper = ThemeHelper

    inner class AllViewHolder(rowView: View) : RecyclerView.ViewHolder(rowView) {
        val imgManga: ImageView
        val popupMenu: ImageButton
        val nameManga: TextView
        val gridCard: CardView

        /**
         * Theme colours are the same for every item, so they are applied once per holder rather
         * than on each bind.
         */
        init {
            imgManga = rowView.findViewById(R.id.poster_manga)
            gridCard = rowView.findViewById(R.id.grid_card)
            nameManga = rowView.findViewById(R.id.name_manga)
            popupMenu = rowView.findViewById(R.id.popup_menu)
            val gridBack = rowView.findViewById<LinearLayout>(R.id.grid_back)
            // If colorBars or its default colour is null, the background becomes null.
            gridBack.background =
                themeHelper.colorBars?.defaultColor?.let { ColorDrawable(it) }
            popupMenu.backgroundTintList = themeHelper.colorBars
            nameManga.setTextColor(themeHelper.colorText)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as AllViewHolder
        val manga = mangaArray[position]
        viewHolder.nameManga.text = manga.name

        viewHolder.gridCard.setOnClickListener {
            viewHolder.itemView.context.startActivity(
                Intent(
                    viewHolder.itemView.context, AllMangaDesc::class.java
                ).apply {
                    putExtra("imgUrl", manga.imgUrl)
                    putExtra("nameMain", manga.name)
                    putExtra("urlManga", manga.urlManga)
                    putExtra("source", manga.source)
                }
            )
        }
        // Glide loads the cover with a 300000 ms (five-minute) timeout, scales it with
        // centerInside and shows no_image if loading fails; any exception thrown while setting up
        // the request is printed instead of propagated.
        try {
            viewHolder.itemView.context.let {
                GlideApp.with(it).load(manga.imgUrl).timeout(300000).centerInside()
                    .error(R.drawable.no_image).into(viewHolder.imgManga)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        viewHolder.popupMenu.setOnClickListener {
            // The position is captured when the row is bound, and "allManga" tells the listener
            // which kind of list sent the request.
            listener.getMenu(position, viewHolder.popupMenu, "allManga")
        }
    }
}
