/*
 * Shows a grid of Popular entries, one item_manga card each, and turns taps into navigation or
 * menu requests. Callers assign mangaArray, and each bind reads the entry at that position, fills
 * the title, loads the cover through GlideApp and wires two clicks: the card opens AllMangaDesc
 * with the entry's details as extras, while the popup button passes the position and button to the
 * listener. Theme colours from ThemeHelper are applied once per holder when it is created, not on
 * every bind.
 */
package com.renledor.ui.tabFragment.adapter

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toDrawable
import androidx.recyclerview.widget.RecyclerView
import com.renledor.R
import com.renledor.core.db.model.Popular
import com.renledor.core.theme.ThemeHelper
import com.renledor.ui.tabFragment.descActivity.AllMangaDesc
import com.renledor.utils.glide.GlideApp
import com.renledor.utils.interfaces.AdapterInterface

@Suppress("DEPRECATION")
class GridForYouAdapter(val listener: AdapterInterface): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * This list is read by position on every bind. Assigning a new list does not by itself tell
     * the RecyclerView to redraw.
     */
    var mangaArray: List<Popular> = emptyList()
    val themeHelper = ThemeHelper

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_manga, parent, false)
        return ForYouViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // onCreateViewHolder only ever returns ForYouViewHolder, so this cast holds for every row.
        val holder = holder as ForYouViewHolder
        val popular = mangaArray[position]

        holder.nameManga.text = popular.name
        holder.gridCard.setOnClickListener {
            // The entry is captured at bind time, so the tap opens the entry this holder was last
            // bound to. The four extra keys are the names the description screen has to read.
            val intent = Intent(holder.itemView.context, AllMangaDesc::class.java).apply {
                putExtra("imgUrl", popular.imgUrl)
                putExtra("nameMain", popular.name)
                putExtra("urlManga", popular.urlManga)
                putExtra("source", popular.source)
            }
            ContextCompat.startActivity(holder.itemView.context, intent, null)
        }
        try {
            // A failed load shows no_image. Exceptions thrown while the request is being set up
            // are only printed, and the row keeps its title without a cover.
            GlideApp.with(holder.itemView.context)
                .load(popular.imgUrl)
                .centerInside()
                .error(R.drawable.no_image)
                .into(holder.imgManga)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        holder.popupMenu.setOnClickListener {
            // The "forYou" tag tells the listener which list this index belongs to, because both
            // grids report through the same getMenu.
            listener.getMenu(position, holder.popupMenu, "forYou")
        }
    }

    override fun getItemCount(): Int {
        return mangaArray.size
    }

    /**
     * The holder is inner so that its init block can reach the adapter's themeHelper.
     */
    inner class ForYouViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val imgManga: ImageView = itemView.findViewById(R.id.poster_manga)
        val popupMenu: ImageButton = itemView.findViewById(R.id.popup_menu)
        val nameManga: TextView = itemView.findViewById(R.id.name_manga)
        val gridCard: CardView = itemView.findViewById(R.id.grid_card)
        init {
            // If colorBars is null, the whole chain yields null and the row background is cleared
            // instead of tinted.
            itemView.findViewById<LinearLayout>(R.id.grid_back).background = themeHelper.colorBars?.defaultColor?.toDrawable()
            popupMenu.backgroundTintList = themeHelper.colorBars
            nameManga.setTextColor(themeHelper.colorText)
        }
    }
}
