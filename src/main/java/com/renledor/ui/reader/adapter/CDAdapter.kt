/*
 * Lists the chapters of a CurrentManga as picker rows. Each row shows the chapter name, puts an
 * icon on the row at index pos, and uses gray text for chapters whose state is true. Tapping a row
 * sends its adapter position to ReaderInterface.getChapterPos and then cancels the dialog that the
 * holder captured.
 */
package com.renledor.ui.reader.adapter

import android.app.Dialog
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.renledor.R
import com.renledor.core.db.model.CurrentManga
import com.renledor.core.theme.ThemeHelper
import com.renledor.utils.interfaces.ReaderInterface

class CDAdapter(val listener: ReaderInterface,) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val themeHelper = ThemeHelper

    var chapters: CurrentManga? = null
    var pos: Int = 0
    /**
     * Assign this before the RecyclerView creates holders. Each holder copies the value when it is
     * created, and its click handler dereferences that copy with !!.
     */
    var dialog: Dialog? = null

    override fun getItemCount(): Int {
        return chapters?.chapters?.size ?: -1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val h = holder as CDViewHolder
        h.chapter.text = chapters?.chapters?.get(position)?.name ?: "???"
        // Both branches set the drawable because holders are reused. Without the else branch, a
        // recycled row would keep the icon from an earlier position.
        if (position == pos)
            h.chapter.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_current, 0, 0, 0)
        else
            h.chapter.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        // The color is reset in both branches for the same reuse reason. A missing chapter or a
        // null state falls through to the theme color.
        if (chapters?.chapters?.get(position)?.state == true){
            h.chapter.setTextColor(Color.GRAY)
        }else{
            h.chapter.setTextColor(themeHelper.colorText)
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        return CDViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_row_chapter, parent, false),
            listener,
            dialog
        )
    }

    inner class CDViewHolder(
        view: View,
        val listener: ReaderInterface,
        val dialog: Dialog?
    ) : RecyclerView.ViewHolder(view), View.OnClickListener {

        val chapter: TextView = view.findViewById(R.id.chapter)

        init {
            view.setOnClickListener(this)
            chapter.setTextColor(themeHelper.colorText)

            // Hide new chapter badge
            view.findViewById<CardView>(R.id.new_chapter).visibility = View.GONE
        }

        override fun onClick(v: View?) {
            listener.getChapterPos(bindingAdapterPosition)
            dialog!!.cancel()
        }
    }
}
