/*
 * Shows a grid of NewManga entries in the shared item_manga card, and adds a badge showing
 * new-chapter status. It follows the same flow as the popular grid. Binding fills the badge, title
 * and cover, a card tap opens MangaDesc with the entry's image URL, name, manga URL and source,
 * and the popup button passes its position to the listener tagged "newManga". Theme colours are
 * set once per holder in its init block.
 */
package com.renledor.ui.tabFragment.adapter

import android.content.Intent
import android.graphics.Color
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
import com.renledor.core.db.model.NewManga
import com.renledor.core.theme.ThemeHelper
import com.renledor.ui.tabFragment.descActivity.MangaDesc
import com.renledor.utils.glide.GlideApp
import com.renledor.utils.interfaces.AdapterInterface

@Suppress("DEPRECATION")
class GridNewAdapter(val listener: AdapterInterface): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * This list is indexed directly by position in onBindViewHolder, so its size must match what
     * getItemCount reports.
     */
    var mangaArray: MutableList<NewManga> = ArrayList()
    val themeHelper = ThemeHelper

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_manga, parent, false)
        return NewViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Only NewViewHolder is created, so the cast cannot fail.
        val holder = holder as NewViewHolder
        val manga = mangaArray[position]

        // Every row of this grid shows the badge, which the other grid built on the same layout
        // never touches.
        holder.cardCount.visibility = View.VISIBLE
        // A count of zero reads as a fresh title and shows "New" on green. A count of 4 instead
        // shows "4" on red.
        if (manga.newChapter == 0) {
            holder.count.text = "New"
            holder.cardCount.setCardBackgroundColor(Color.GREEN)
        } else {
            holder.cardCount.setCardBackgroundColor(Color.RED)
            holder.count.text = manga.newChapter.toString()
        }
        holder.nameManga.text = manga.name
        holder.gridCard.setOnClickListener {
            val intent = Intent(holder.itemView.context, MangaDesc::class.java).apply {
                putExtra("imgUrl", manga.imgUrl)
                putExtra("nameMain", manga.name)
                putExtra("urlManga", manga.urlManga)
                putExtra("source", manga.source)
            }
            ContextCompat.startActivity(holder.itemView.context, intent, null)
        }

        // The Glide timeout is in milliseconds, so 300000 allows five minutes per cover before the
        // error image appears.
        try {
            GlideApp.with(holder.itemView.context)
                .load(manga.imgUrl)
                .timeout(300000)
                .centerInside()
                .error(R.drawable.no_image)
                .into(holder.imgManga)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        holder.popupMenu.setOnClickListener {
            // The position is the bind-time index, and "newManga" tells the shared listener to
            // look the index up in this list.
            listener.getMenu(position, holder.popupMenu, "newManga")
        }
    }

    override fun getItemCount(): Int {
        return mangaArray.size
    }

    /**
     * Besides the common views, this holder caches the badge card and its text so that binds do
     * not search the view tree again.
     */
    inner class NewViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imgManga: ImageView = itemView.findViewById(R.id.poster_manga)
        val nameManga: TextView = itemView.findViewById(R.id.name_manga)
        val popupMenu: ImageButton = itemView.findViewById(R.id.popup_menu)
        val gridCard: CardView = itemView.findViewById(R.id.grid_card)
        val cardCount: CardView = itemView.findViewById(R.id.card_count)
        val count: TextView = itemView.findViewById(R.id.count_chapter)
        init {
            itemView.findViewById<LinearLayout>(R.id.grid_back).background = themeHelper.colorBars?.defaultColor?.toDrawable()
            popupMenu.backgroundTintList = themeHelper.colorBars
            nameManga.setTextColor(themeHelper.colorText)
        }
    }
}
