/*
 * Shows favourite manga as a grid of cards with a badge for new chapters, a checkbox edit mode,
 * and a popup menu per card tagged "favorite". setData replaces mangaArray and rebuilds editArray
 * with one false flag per item, which onBindViewHolder needs because it reads editArray[position]
 * in every mode. In edit mode a card tap flips its flag and adds or removes the manga's name in
 * chosenArray. Otherwise the tap starts MangaDesc with the manga's image, name, URL and source.
 * setEdit(false) clears the selection and resets every flag.
 */
package com.renledor.ui.menuFragments.adapter

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.renledor.R
import com.renledor.core.db.model.FavoriteManga
import com.renledor.core.theme.ThemeHelper
import com.renledor.ui.tabFragment.descActivity.MangaDesc
import com.renledor.utils.glide.GlideApp
import com.renledor.utils.interfaces.AdapterInterface

class GridFavAdapter(private val listener: AdapterInterface) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var toEdit = false
    var mangaArray: List<FavoriteManga> = listOf()
    var editArray: MutableList<Boolean> = mutableListOf()
    /**
     * Holds the names of ticked favourites rather than the objects, in the order they were tapped.
     */
    var chosenArray: MutableList<String> = mutableListOf()

    private val themeHelper = ThemeHelper

    inner class FavoriteViewHolder(view: View, listener: AdapterInterface) :
        RecyclerView.ViewHolder(view) {
        val imgManga: ImageView = view.findViewById(R.id.poster_manga)
        val nameManga: TextView = view.findViewById(R.id.name_manga)
        val popupMenu: ImageButton = view.findViewById(R.id.popup_menu)
        val gridCard: CardView = view.findViewById(R.id.grid_card)
        private val layout: LinearLayout = view.findViewById(R.id.grid_back)
        val cardCount: CardView = view.findViewById(R.id.card_count)
        val count: TextView = view.findViewById(R.id.count_chapter)
        val checkBox: CheckBox = view.findViewById(R.id.checkBox)

        /**
         * Theme colours and the menu listener are set once per holder at creation, not on each
         * bind; the menu reports bindingAdapterPosition as read at tap time.
         */
        init {
            layout.background = themeHelper.colorBars?.let {
                ColorDrawable(
                    it.defaultColor
                )
            }
            popupMenu.backgroundTintList = themeHelper.colorBars
            nameManga.setTextColor(themeHelper.colorText)
            popupMenu.setOnClickListener {
                listener.getMenu(bindingAdapterPosition, popupMenu, "favorite")
            }
        }
    }

    override fun getItemCount() = mangaArray.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val favoriteHolder = holder as FavoriteViewHolder
        val manga = mangaArray[position]
        // Any nonzero count shows the badge: a newChapter of 3 shows "3", and 0 hides the whole
        // badge card.
        if (manga.newChapter != 0) {
            favoriteHolder.cardCount.visibility = View.VISIBLE
            favoriteHolder.count.text = manga.newChapter.toString()
        } else favoriteHolder.cardCount.visibility = View.GONE

        favoriteHolder.checkBox.visibility = if(toEdit) View.VISIBLE else View.GONE
        favoriteHolder.checkBox.isChecked = editArray[position]
        favoriteHolder.nameManga.text = manga.name
        // Edit-mode tap example: with editArray[1] false, the name is appended to chosenArray, the
        // flag becomes true, and row 1 is rebound so its checkbox shows ticked; tapping again
        // removes the name and clears the flag.
        favoriteHolder.gridCard.setOnClickListener {
            if(toEdit) {
                if (editArray[position]) {
                    chosenArray.remove(manga.name)
                } else {
                    chosenArray.add(manga.name)
                }
                editArray[position] = !editArray[position]
                notifyItemChanged(position)
            } else {
                // Outside edit mode the detail screen opens without the isDownload extra that the
                // downloads list adds.
                val intent = Intent(holder.itemView.context, MangaDesc::class.java)
                intent.putExtra("imgUrl", manga.imgUrl)
                intent.putExtra("nameMain", manga.name)
                intent.putExtra("urlManga", manga.urlManga)
                intent.putExtra("source", manga.source)
                ContextCompat.startActivity(holder.itemView.context, intent, null)
            }
        }
        // Only exceptions thrown while the request is built are caught; a failed load shows
        // no_image after at most the 300000 ms timeout.
        try {
            GlideApp.with(holder.itemView.context)
                .load(manga.imgUrl)
                .timeout(300000)
                .error(R.drawable.no_image)
                .into(favoriteHolder.imgManga)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_manga, parent, false)
        return FavoriteViewHolder(view, listener)
    }

    fun setData(
        mangaArray: List<FavoriteManga>
    ) {
        // The given list is stored as is, without a copy.
        this.mangaArray = mangaArray
        editArray.clear()
        // Flags are rebuilt so their positions match the new list: four favourites give [false,
        // false, false, false].
        for(i in mangaArray.indices) {
            editArray.add(false)
        }
        notifyDataSetChanged()
    }

    /**
     * Here the flags and chosenArray are reset on leaving edit mode, not on entering it.
     */
    fun setEdit(toEdit: Boolean) {
        this.toEdit = toEdit
        // Entering edit mode keeps the current flags, which are all false after a fresh setData.
        // Leaving it empties chosenArray and resets one false flag per item.
        if(!toEdit) {
            chosenArray.clear()
            editArray.clear()
            for(i in mangaArray.indices) {
                editArray.add(false)
            }
        }
        notifyDataSetChanged()
    }
}
