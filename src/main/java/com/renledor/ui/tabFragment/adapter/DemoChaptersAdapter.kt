/*
 * Renders a short preview of a manga's chapters, capped at five rows. Each row shows the chapter
 * name, grey or theme-coloured by the chapter's state flag, plus an optional coloured "new" badge
 * and an optional loaded icon. The caller supplies data through setData, which replaces the
 * chapter list and the shared manga details (source, name, image URL, manga URL) that every row's
 * click reuses, then redraws all rows. Tapping a row either opens ReaderActivity with those
 * details and the row position, or, in download mode for a chapter not marked loaded, shows a
 * themed dialog whose yes button broadcasts a download request. loadedList is read by index
 * alongside chaptersArray but is not set by setData; it is assigned directly.
 */
package com.renledor.ui.tabFragment.adapter

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.renledor.R
import com.renledor.core.db.model.Chapter
import com.renledor.core.theme.ThemeHelper
import com.renledor.ui.reader.ReaderActivity

class DemoChaptersAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var chaptersArray: List<Chapter> = listOf()
    /**
     * Entries line up with chaptersArray by index; while the list is empty, binding leaves each
     * row's loaded icon as it was.
     */
    var loadedList: MutableList<Boolean> = mutableListOf()
    var isDownload: Boolean = false
    var source: String = ""
    var name: String = ""
    var imgUrl: String = ""
    var urlManga: String = ""

    // Shows at most the first five chapters
    override fun getItemCount(): Int {
        // For example, 3 chapters give 3 rows and 12 chapters give 5.
        return if (chaptersArray.size < 5) {
            chaptersArray.size
        } else {
            5
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val root = LayoutInflater.from(parent.context).inflate(R.layout.item_row_chapter, parent, false)
        return DemoViewHolder(root)
    }

    /**
     * Shared ThemeHelper reference that supplies the text and dialog colours used by holders and
     * the download dialog.
     */
    val themeHelper = ThemeHelper

    inner class DemoViewHolder(rowView: View) : RecyclerView.ViewHolder(rowView) {
        val chapter: TextView = rowView.findViewById(R.id.chapter)
        val rowChapters: RelativeLayout = rowView.findViewById(R.id.row_chapters)
        val newChapter: CardView = rowView.findViewById(R.id.new_chapter)

        /**
         * Sets a default colour once per holder; onBindViewHolder still sets the colour on every
         * bind according to the chapter's state.
         */
        init {
            chapter.setTextColor(themeHelper.colorText)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val demoHolder = holder as DemoViewHolder
        if (position < 5) {
            demoHolder.chapter.text = chaptersArray[position].name
        }

        // The else branch resets the colour because a recycled holder may still be grey from an
        // earlier chapter.
        if (chaptersArray[position].state) demoHolder.chapter.setTextColor(Color.GRAY)
        else demoHolder.chapter.setTextColor(themeHelper.colorText)

        // A new chapter gets a red badge when free and a green one otherwise; rows that are not
        // new hide the badge so recycled rows do not keep a stale one.
        if (chaptersArray[position].new) {
            if (chaptersArray[position].free) {
                demoHolder.newChapter.setCardBackgroundColor(Color.RED)
            } else {
                demoHolder.newChapter.setCardBackgroundColor(Color.GREEN)
            }
            demoHolder.newChapter.visibility = View.VISIBLE
        } else {
            demoHolder.newChapter.visibility = View.GONE
        }

        // A true entry puts the ic_loaded icon on the right edge of the name, and a false entry
        // clears all compound drawables.
        if (loadedList.isNotEmpty()) {
            if (loadedList[position]) {
                demoHolder.chapter.setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, R.drawable.ic_loaded, 0
                )
            } else {
                demoHolder.chapter.setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, 0, 0
                )
            }
        }

        // The listener captures position, source, name and the other fields' values when it runs,
        // so rows reflect the latest setData after notifyDataSetChanged rebinds them.
        demoHolder.rowChapters.setOnClickListener {
            if (isDownload) {
                if (loadedList[position]) {
                    demoHolder.itemView.context.startActivity(
                        Intent(
                            demoHolder.itemView.context, ReaderActivity::class.java
                        ).apply {
                            putExtra("position", position)
                            putExtra("source", source)
                            putExtra("isDownload", isDownload)
                            putExtra("name", name)
                            putExtra("imgUrl", imgUrl)
                            putExtra("urlManga", urlManga)
                        })
                } else {
                    // A theme id of 0 makes Dialog use the context's default dialog theme.
                    val dialog = Dialog(demoHolder.itemView.context, 0)
                    dialog.setContentView(R.layout.dialog_download)
                    dialog.setCancelable(true)
                    dialog.window?.setBackgroundDrawableResource(R.drawable.custom_shape_dialog)

                    val linearLayout = dialog.findViewById<LinearLayout>(R.id.dialog_download)
                    // If colorDialog or its default colour is null, the layout's background is set
                    // to null.
                    linearLayout.background =
                        themeHelper.colorDialog?.defaultColor?.let { ColorDrawable(it) }

                    val title = dialog.findViewById<TextView>(R.id.textViewDialog)
                    title.setTextColor(themeHelper.colorText)

                    val desc = dialog.findViewById<TextView>(R.id.textViewDialog2)
                    desc.setTextColor(themeHelper.colorText)

                    val btYes = dialog.findViewById<Button>(R.id.download_true)
                    btYes.backgroundTintList = themeHelper.colorDialog

                    val btNo = dialog.findViewById<Button>(R.id.download_false)
                    btNo.backgroundTintList = themeHelper.colorDialog

                    // Sends an implicit broadcast with action ACTION_DOWNLOAD carrying the manga
                    // name, source and chapter position, then closes the dialog.
                    dialog.findViewById<Button>(R.id.download_true).setOnClickListener {
                        demoHolder.itemView.context.sendBroadcast(
                            Intent("ACTION_DOWNLOAD").apply {
                                putExtra("manga", name)
                                putExtra("source", source)
                                putExtra("chapter", position)
                            })
                        dialog.cancel()
                    }

                    dialog.findViewById<Button>(R.id.download_false).setOnClickListener {
                        dialog.cancel()
                    }

                    dialog.show()
                }
            } else {
                // Outside download mode every tap opens the reader directly, without consulting
                // loadedList.
                demoHolder.itemView.context.startActivity(
                    Intent(
                        demoHolder.itemView.context, ReaderActivity::class.java
                    ).apply {
                        putExtra("position", position)
                        putExtra("source", source)
                        putExtra("isDownload", isDownload)
                        putExtra("name", name)
                        putExtra("imgUrl", imgUrl)
                        putExtra("urlManga", urlManga)
                    })
            }
        }
    }

    /**
     * Replaces the chapters and manga details in one step and redraws every row; loadedList is
     * left unchanged.
     */
    fun setData(
        chapters: List<Chapter>,
        src: String,
        isDownload: Boolean,
        mName: String,
        mImgUrl: String,
        mUrlManga: String
    ) {
        chaptersArray = chapters
        name = mName
        imgUrl = mImgUrl
        urlManga = mUrlManga
        source = src
        this.isDownload = isDownload
        notifyDataSetChanged()
    }
}
