/*
 * Lists downloaded manga as cards that either open the detail screen or, in edit mode, toggle a
 * checkbox per card. editArray holds one flag per position of mangaArray and chosenArray holds the
 * DownloadManga objects currently ticked; setEdit(true) resets both, and taps change them
 * afterwards. Because onBindViewHolder reads editArray[position] in both modes, setEdit(true) has
 * to run after mangaArray is filled and before those items are bound. Popup menu taps go to the
 * listener with the holder's current position and the tag "download".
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
import com.renledor.core.db.model.DownloadManga
import com.renledor.core.theme.ThemeHelper
import com.renledor.ui.tabFragment.descActivity.MangaDesc
import com.renledor.utils.glide.GlideApp
import com.renledor.utils.interfaces.AdapterInterface

class DownloadAdapter(private val listener: AdapterInterface) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var toEdit = false
    var mangaArray: MutableList<DownloadManga> = mutableListOf()
    var editArray: MutableList<Boolean> = mutableListOf()
    var chosenArray: MutableList<DownloadManga> = mutableListOf()

    private val themeHelper = ThemeHelper

    inner class DownloadViewHolder(view: View, listener: AdapterInterface) :
        RecyclerView.ViewHolder(view) {
        val imgManga: ImageView = view.findViewById(R.id.poster_manga)
        val nameManga: TextView = view.findViewById(R.id.name_manga)
        val popupMenu: ImageButton = view.findViewById(R.id.popup_menu)
        val gridCard: CardView = view.findViewById(R.id.grid_card)

        private val count: TextView = view.findViewById(R.id.count_chapter)
        private val layout: LinearLayout = view.findViewById(R.id.grid_back)
        val checkBox: CheckBox = view.findViewById(R.id.checkBox)

        /**
         * Theme colours are applied once when the holder is created, not on each bind; a null
         * colorBars sets the row background to null.
         */
        init {
            layout.background = themeHelper.colorBars?.let {
                ColorDrawable(
                    it.defaultColor
                )
            }

            popupMenu.backgroundTintList = themeHelper.colorBars
            nameManga.setTextColor(themeHelper.colorText)

            // bindingAdapterPosition is read at tap time, so the listener gets the row's current
            // position even after the holder has been reused.
            popupMenu.setOnClickListener { listener.getMenu(bindingAdapterPosition, popupMenu, "download") }
        }
    }

    override fun getItemCount() = mangaArray.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val downloadHolder = holder as DownloadViewHolder
        val manga = mangaArray[position]

        downloadHolder.checkBox.visibility = if (toEdit) View.VISIBLE else View.GONE
        downloadHolder.checkBox.isChecked = editArray[position]
        downloadHolder.nameManga.text = manga.name
        downloadHolder.gridCard.setOnClickListener {
            // Edit-mode tap example: with editArray[2] false, the manga is added to chosenArray,
            // the flag becomes true, and notifyItemChanged(2) rebinds the row so its checkbox
            // shows ticked; a second tap undoes both.
            if (toEdit) {
                if (editArray[position]) {
                    chosenArray.remove(manga)
                } else {
                    chosenArray.add(manga)
                }
                editArray[position] = !editArray[position]
                notifyItemChanged(position)
            } else {
                val intent = Intent(holder.itemView.context, MangaDesc::class.java)
                intent.putExtra("imgUrl", manga.imgUrl)
                intent.putExtra("nameMain", manga.name)
                intent.putExtra("urlManga", manga.urlManga)
                intent.putExtra("source", manga.source)
                // Marks the detail screen as opened from downloads; the favourites grid sends the
                // same extras without this one.
                intent.putExtra("isDownload", true)
                ContextCompat.startActivity(holder.itemView.context, intent, null)
            }
        }
        // Only exceptions thrown while the request is built are caught here; a load that fails
        // later shows the no_image drawable instead.
        try {
            GlideApp.with(holder.itemView.context)
                .load(manga.imgUrl)
                .timeout(300000)
                .error(R.drawable.no_image)
                .into(downloadHolder.imgManga)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_manga, parent, false)
        return DownloadViewHolder(view, listener)
    }

    fun setEdit(toEdit: Boolean) {
        this.toEdit = toEdit
        // Entering edit mode starts with nothing selected: one false flag per manga and an empty
        // chosenArray. Leaving edit mode keeps the flags and only hides the checkboxes.
        if(toEdit) {
            editArray.clear()
            chosenArray.clear()
            for(i in mangaArray.indices) {
                editArray.add(false)
            }
        }
        notifyDataSetChanged()
    }
}
