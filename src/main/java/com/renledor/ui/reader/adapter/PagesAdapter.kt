/*
 * Shows a chapter's pages as numbered image rows and outlines the page at currentItem with a card
 * foreground. Each holder loads its page through GlideImageLoader without a retry button. A tap on
 * either the image or the row sends the ReaderPage at that position to ReaderInterface.getPagePos
 * and cancels the dialog if one is set.
 */
package com.renledor.ui.reader.adapter

import android.app.Dialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.renledor.R
import com.renledor.ui.reader.model.ReaderPage
import com.renledor.utils.glide.GlideImageLoader
import com.renledor.utils.interfaces.ReaderInterface
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView

class PagesAdapter(
    val listener: ReaderInterface,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var pages: List<ReaderPage> = emptyList()
    var currentItem: Int = 0
    var dialog: Dialog? = null

    override fun getItemCount(): Int {
        return pages.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val h: PageViewHolder = holder as PageViewHolder

        // The foreground is cleared in the else branch so recycled holders lose the outline. A
        // change to currentItem only shows on rows that are rebound.
        if (currentItem == position){
            h.currentPage.foreground = ContextCompat.getDrawable(h.itemView.context, R.drawable.custom_shape_card_page)
        }else{
            h.currentPage.foreground = null
        }

        // Numbers are 1-based, so position 0 shows "1".
        h.count.text = (position + 1).toString()
        // Any exception thrown by load is printed, and the row stays bound with its number and
        // outline.
        try {
            h.loader.load(pages[position].page, null)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        return PageViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_page, parent, false),
            listener,
            dialog
        )
    }

    inner class PageViewHolder(
        view: View,
        val listener: ReaderInterface,
        val dialog: Dialog?
    ) : RecyclerView.ViewHolder(view), View.OnClickListener {

        val imageView: SubsamplingScaleImageView = view.findViewById(R.id.page)
        val currentPage: CardView = view.findViewById(R.id.current_page)
        val count: TextView = view.findViewById(R.id.count)
        val loader: GlideImageLoader = GlideImageLoader(imageView, view.findViewById<ProgressBar>(R.id.page_progress))

        init {
            // Zoom is turned off, and the image registers the same handler as the row, so a tap on
            // either one reports the page.
            imageView.setZoomEnabled(false)
            imageView.setOnClickListener(this)
            view.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            listener.getPagePos(pages[bindingAdapterPosition])
            dialog?.cancel()
        }
    }
}
