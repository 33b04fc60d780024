/*
 * Lists chapters and handles taps in three modes: selection, downloaded reading and online
 * reading. The owner sets chaptersArray, loadedList and the source, name, imgUrl and urlManga
 * fields, and the last four are copied into ReaderActivity intents. setEdit switches selection
 * mode and resets editList and chosenArray, which onBindViewHolder and the click handlers then
 * keep in step. When isDownload is set, a chapter whose loadedList entry is false opens a dialog
 * that can broadcast a download request instead.
 */
package com.renledor.ui.tabFragment.adapter

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toDrawable
import androidx.recyclerview.widget.RecyclerView

import com.renledor.R
import com.renledor.core.db.model.Chapter
import com.renledor.core.theme.ThemeHelper
import com.renledor.ui.reader.ReaderActivity

class ChaptersAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var chaptersArray : List<Chapter> = emptyList()
    /**
     * Holds one flag per chapter position. When it is empty, binding leaves the row's end icon
     * untouched, but a tap in download mode still reads it at the tapped position, so it must
     * cover every chapter whenever isDownload is true.
     */
    var loadedList : MutableList<Boolean> = ArrayList()
    /**
     * Holds the selection state per position. Binding reads it for every row, so it must have an
     * entry for each chapter before rows are bound, which setEdit(true) provides.
     */
    var editList : MutableList<Boolean> = ArrayList()
    /**
     * Holds the positions currently selected, kept in step with the true entries of editList.
     * Kotlin's remove(element) takes a position out by value, not by index.
     */
    var chosenArray : MutableList<Int> = ArrayList()
    var toEdit = false
    var isDownload = false

    var source = ""
    var name = ""
    var imgUrl = ""
    var urlManga = ""
    val themeHelper = ThemeHelper

    override fun getItemCount(): Int {
        return chaptersArray.count()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val mhHolder = holder as ChaptersViewHolder
        // A hidden checkbox also gets zero width in new layout params, while a shown one wraps its
        // content.
        if(toEdit){
            mhHolder.checkBox.visibility = View.VISIBLE
            mhHolder.checkBox.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }else{
            mhHolder.checkBox.visibility = View.GONE
            mhHolder.checkBox.layoutParams = RelativeLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        mhHolder.checkBox.isChecked = editList[position]
        // Does the same toggle as a row tap in selection mode, and notifyItemChanged rebinds the
        // row so the checkbox reflects editList. Example: with three chapters after setEdit(true),
        // tapping position 1 gives editList [false, true, false] and chosenArray [1].
        mhHolder.checkBox.setOnClickListener {
            if(editList[position]){
                editList[position] = false
                chosenArray.remove(position)
                notifyItemChanged(position)
            }else{
                editList[position] = true
                chosenArray.add(position)
                notifyItemChanged(position)
            }
        }
        mhHolder.chapter.text = chaptersArray[position].name

        // Chapters with state set are drawn gray, and the others in the theme text color.
        if(chaptersArray[position].state){
            mhHolder.chapter.setTextColor(Color.GRAY)
        }else{
            mhHolder.chapter.setTextColor(themeHelper.colorText)
        }

        if(loadedList.isNotEmpty()) {
            if (loadedList[position]) {
                mhHolder.chapter.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_loaded,0)
            }else{
                mhHolder.chapter.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0)
            }
        }
        // New chapters show the badge, red when free is set and green otherwise.
        if(chaptersArray[position].new){
            if (chaptersArray[position].free){
                mhHolder.newChapter.setCardBackgroundColor(Color.RED)
            }else {
                mhHolder.newChapter.setCardBackgroundColor(Color.GREEN)
            }
            mhHolder.newChapter.visibility = View.VISIBLE
        }else{
            mhHolder.newChapter.visibility = View.GONE
        }
        mhHolder.rowChapters.setOnClickListener {
            if (toEdit) {
                if (editList[position]) {
                    editList[position] = false
                    chosenArray.remove(position)
                    notifyItemChanged(position)
                } else {
                    editList[position] = true
                    chosenArray.add(position)
                    notifyItemChanged(position)
                }
            } else {
                // In download mode the reader opens only for chapters marked in loadedList, and
                // the others offer a download.
                if (isDownload){
                    if (loadedList[position]) {
                        val intent = Intent(holder.itemView.context, ReaderActivity::class.java)
                        intent.putExtra("position", position)
                        intent.putExtra("source", source)
                        intent.putExtra("isDownload", isDownload)
                        intent.putExtra("name", name)
                        intent.putExtra("imgUrl", imgUrl)
                        intent.putExtra("urlManga", urlManga)

                        ContextCompat.startActivity(holder.itemView.context, intent, null)
                    } else {
                        val dialog = Dialog(holder.itemView.context)
                        dialog.setContentView(R.layout.dialog_download)
                        dialog.setCancelable(true)
                        dialog.window?.setBackgroundDrawableResource(R.drawable.custom_shape_dialog)

                        // Tints the dialog with the theme's dialog color; if colorDialog is null,
                        // the background is set to null.
                        dialog.findViewById<LinearLayout>(R.id.dialog_download).background = themeHelper.colorDialog?.defaultColor?.toDrawable()

                        dialog.findViewById<TextView>(R.id.textViewDialog).setTextColor(themeHelper.colorText)
                        dialog.findViewById<TextView>(R.id.textViewDialog2).setTextColor(themeHelper.colorText)

                        dialog.findViewById<Button>(R.id.download_true).backgroundTintList = themeHelper.colorDialog
                        dialog.findViewById<Button>(R.id.download_false).backgroundTintList = themeHelper.colorDialog

                        dialog.findViewById<Button>(R.id.download_true).setOnClickListener {
                            // Broadcasts the manga name, source and chapter position under
                            // ACTION_DOWNLOAD, then closes the dialog. The row's icon is not
                            // refreshed here.
                            val intent = Intent("ACTION_DOWNLOAD")
                            intent.putExtra("manga", name)
                            intent.putExtra("source", source)
                            intent.putExtra("chapter", position)
                            holder.itemView.context.sendBroadcast(intent)
                            dialog.cancel()
                        }

                        dialog.findViewById<Button>(R.id.download_false).setOnClickListener {
                            dialog.cancel()
                        }

                        dialog.show()
                    }
                }else{
                    // Outside download mode every tap opens the reader with the same extras, with
                    // isDownload false.
                    val intent = Intent(holder.itemView.context,ReaderActivity::class.java)
                    intent.putExtra("position",position)
                    intent.putExtra("source", source)
                    intent.putExtra("isDownload", isDownload)
                    intent.putExtra("name", name)
                    intent.putExtra("imgUrl", imgUrl)
                    intent.putExtra("urlManga", urlManga)

                    ContextCompat.startActivity(holder.itemView.context, intent, null)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ChaptersViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_row_chapter,parent, false))
    }
    /**
     * Turning selection on rebuilds editList with one false entry per chapter and clears
     * chosenArray. Turning it off keeps both lists and only hides the checkboxes on redraw.
     */
    fun setEdit(toEdit: Boolean){
        this.toEdit = toEdit
        if(toEdit) {
            editList.clear()
            chosenArray.clear()
            for(i in chaptersArray.indices){
                editList.add(false)
            }
        }
        notifyDataSetChanged()
    }

    inner class ChaptersViewHolder(view: View): RecyclerView.ViewHolder(view){
        val chapter: TextView = view.findViewById(R.id.chapter)
        val rowChapters: RelativeLayout = view.findViewById(R.id.row_chapters)
        val newChapter: CardView = view.findViewById(R.id.new_chapter)
        val checkBox: CheckBox = view.findViewById(R.id.checkBox_chapter)

        init {
            chapter.setTextColor(themeHelper.colorText)
        }
    }
}
