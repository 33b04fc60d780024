/*
 * Feeds the continuous reader from one mixed list of ReaderPage images and ChapterTransition rows
 * placed between chapters. updateData adds a chapter's pages plus a transition row, either at the
 * end or at the start, and notifies only the inserted range. Every row uses the same layout, so
 * binding switches between the image view and the transition layout. Transition rows show an ad,
 * or a Firebase Storage banner for premium users. Their move button hands the transition to
 * ReaderInterface.clicked, and updateState later rewrites a transition in place.
 */
package com.renledor.ui.reader.adapter

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import com.renledor.R
import com.renledor.core.preference.PreferenceHelper
import com.renledor.ui.base.adapter.ReadAdapter
import com.renledor.ui.reader.model.ChapterTransition
import com.renledor.ui.reader.model.ReaderPage
import com.renledor.ui.reader.model.ViewerChapters
import com.renledor.utils.glide.GlideApp
import com.renledor.utils.glide.GlideImageLoader
import com.renledor.utils.interfaces.ReaderInterface
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.tasks.TaskExecutors
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.ktx.storage

class ReaderAdapter(
    val listener: ReaderInterface,
    val isPremium: MutableLiveData<Boolean>
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(), ReadAdapter {

    val prefHelper = PreferenceHelper

    /**
     * Holds ReaderPage and ChapterTransition objects. onBindViewHolder ignores any other type, and
     * onClick casts the row to ChapterTransition.
     */
    var items: MutableList<Any> = mutableListOf()

    /**
     * Firebase Storage root reference, obtained once per adapter. Transition rows resolve the
     * banner path from it.
     */
    val storageRef = Firebase.storage.reference

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val h: ReaderViewHolder = holder as ReaderViewHolder

        when (val item = items[position]) {
            is ReaderPage -> {
                // Chapter Pages (Images)
                h.imageView.visibility = View.VISIBLE
                // Visibility is set on every bind because the same holder may last have shown a
                // transition row.
                h.progressBar.visibility = View.VISIBLE
                h.transitLayout.visibility = View.GONE
                try {
                    h.loader.load(item.page, h.retry)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            is ChapterTransition -> {
                // Chapter transition screen
                h.imageView.visibility = View.GONE
                h.progressBar.visibility = View.GONE
                h.transitLayout.visibility = View.VISIBLE

                // The request is built on every transition bind, even when the premium branch
                // below does not use it.
                val request: AdRequest = if (prefHelper.getNonPerson(h.itemView.context)){
                    val extras: Bundle = Bundle().apply { putString("npa", "1") }
                    AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build()
                }else{
                    AdRequest.Builder().build()
                }

                // Premium users get the square banner fetched by its download URL into img, with
                // the callback run on the main thread. All other users load an AdMob ad into the
                // AdView.
                if (isPremium.value == true){
                    storageRef.child("advert/myAdvert/square_banner.png").downloadUrl.addOnSuccessListener(
                        TaskExecutors.MAIN_THREAD
                    ) { uri: Uri ->
                        try {
                            GlideApp.with(h.img).asDrawable().load(uri).centerInside().into(h.img)
                        }catch (ignore: Exception){
                            ignore.printStackTrace()
                        }
                    }
                }else{
                    h.advert.loadAd(request)
                }

                // With a target chapter, the row reads from → to and shows the swap icon. Without
                // one, it shows the chapter-end string above the current chapter's name.
                if (item.to != null) {
                    h.trFrom.text = item.from.name
                    h.trTo.text = item.to?.name
                    h.swap.visibility = View.VISIBLE
                } else {
                    h.trFrom.text = h.itemView.context.getString(R.string.chapter_end)
                    h.trTo.text = item.from.name
                    h.swap.visibility = View.GONE
                }
                // Next with a target gives chapter_next. Next without a target gives
                // chapter_close. Prev always gives chapter_prev.
                if (item is ChapterTransition.Next) {
                    if (item.to != null){
                        h.moveBtn.text = h.itemView.context.getString(R.string.chapter_next)
                    }else{
                        h.moveBtn.text = h.itemView.context.getString(R.string.chapter_close)
                    }
                } else {
                    h.moveBtn.text = h.itemView.context.getString(R.string.chapter_prev)
                }
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        return ReaderViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_img_manga, parent, false),
            listener
        )
    }

    /**
     * Pass nextChapter true to append currChapter after the existing rows, or false to prepend it.
     * Only currChapter's pages are inserted; nextChapter or prevChapter is used only to build the
     * transition row.
     */
    fun updateData(chapters: ViewerChapters, nextChapter: Boolean) {
        if (nextChapter) {
            val pages = chapters.currChapter.pages

            items.addAll(pages)
            items.add(
                ChapterTransition.Next(
                    chapters.currChapter,
                    chapters.nextChapter
                )
            )
            // The start index equals the old size. For example, 5 existing rows plus 3 pages and a
            // transition give a size of 9, so the call announces start 9 - 3 - 1 = 5 with count 4.
            notifyItemRangeInserted(items.size - pages.size - 1, pages.size + 1)
        } else {
            val curChap = chapters.currChapter
            val pages = curChap.pages

            // A Prev transition is added only when an earlier chapter exists. With 3 pages, Prev
            // sits at 0 and the pages at 1 to 3, announced as 4 rows at 0. Otherwise only the
            // pages are inserted at 0.
            if (chapters.prevChapter != null) {
                items.add(
                    0, ChapterTransition.Prev(
                        curChap,
                        chapters.prevChapter
                    )
                )
                items.addAll(1, pages)
                notifyItemRangeInserted(0, pages.size + 1)
            } else {
                items.addAll(0, pages)
                notifyItemRangeInserted(0, pages.size)
            }
        }
    }

    /**
     * Marks the target chapter's state as 1 and replaces the transition at its index with a new
     * one holding the same chapters, then rebinds that row. Does nothing when to is null or
     * transition isn't in items.
     */
    override fun updateState(transition: ChapterTransition, nextChapter: Boolean) {
        // indexOf matches by equals, so the caller must pass a transition that is equal to one in
        // items.
        val index = items.indexOf(transition)

        val from = transition.from
        val to = transition.to
        if (to != null && index != -1) {
            to.state = 1
            items[index] = if (nextChapter)
                ChapterTransition.Next(from, to)
            else
                ChapterTransition.Prev(from, to)
            notifyItemChanged(index)
        }
    }

    inner class ReaderViewHolder(
        view: View,
        val listener: ReaderInterface
    ) : RecyclerView.ViewHolder(view), View.OnClickListener {
        val imageView: SubsamplingScaleImageView = view.findViewById(R.id.image_manga)
        val progressBar: ProgressBar = view.findViewById(R.id.progress_page)
        val transitLayout: LinearLayout = view.findViewById(R.id.transition_page)

        val trFrom: TextView = view.findViewById(R.id.transition_from)
        val trTo: TextView = view.findViewById(R.id.transition_to)
        val moveBtn: Button = view.findViewById(R.id.move_chapter)
        val swap: ImageView = view.findViewById(R.id.swap_reader)
        val advert: AdView = view.findViewById(R.id.adViewTransition)
        val img: ImageView = view.findViewById(R.id.advert)

        val retry: Button = view.findViewById(R.id.retry)
        val loader: GlideImageLoader = GlideImageLoader(imageView, progressBar)

        init {
            moveBtn.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            // Only moveBtn is registered with this handler. The row at bindingAdapterPosition is
            // cast to ChapterTransition before it is passed to clicked.
            listener.clicked(items[bindingAdapterPosition] as ChapterTransition)
        }
    }
}
