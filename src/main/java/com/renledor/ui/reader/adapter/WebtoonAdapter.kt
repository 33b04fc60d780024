/*
 * Feeds a vertical reader list with one flat sequence of ReaderPage and ChapterTransition items,
 * all drawn with the same row layout. updateData grows that sequence at either end, one chapter at
 * a time. onBindViewHolder switches each row between the page-image view and the transition panel,
 * depending on the item type. On a transition panel, the move button hands the transition back to
 * listener. updateState then swaps in a rebuilt transition once its target chapter is marked.
 */
package com.renledor.ui.reader.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.os.bundleOf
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

class WebtoonAdapter(val listener: ReaderInterface, val isPremium: MutableLiveData<Boolean>) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ReadAdapter {

    /**
     * Kept in reading order. An item that is neither a ReaderPage nor a ChapterTransition matches
     * no branch in onBindViewHolder, so its row keeps whatever the recycled holder last showed.
     */
    var items = mutableListOf<Any>()
    val storageRef = Firebase.storage.reference
    val prefHelper = PreferenceHelper


    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // onCreateViewHolder only ever returns WebtoonViewHolder, so this cast holds for every
        // row.
        val holder = holder as WebtoonViewHolder
        val item = items[position]
        if (item is ReaderPage) {
            // Holders are recycled, so a row that last showed a transition hides that layout and
            // takes the page's size again before the page loads.
            holder.layout.visibility = View.INVISIBLE
            holder.webtoon.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            try {
                // Any exception thrown by load is printed and swallowed, leaving the row as it is
                // rather than failing the bind.
                holder.loader.load(item.page, holder.retry)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        if (item is ChapterTransition) {
            holder.imageView.visibility = View.GONE
            holder.progressBar.visibility = View.GONE
            holder.layout.visibility = View.VISIBLE
            // A full-height row makes the transition panel fill the list's height, unlike the
            // wrap-content size used for pages.
            holder.webtoon.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // The AdMob network extras bundle is added only when getNonPerson returns true for
            // this context. Otherwise a plain request is built.
            val adRequest = if (prefHelper.getNonPerson(holder.itemView.context)) {
                val extras = bundleOf("npa" to "1")
                AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build()
            } else {
                AdRequest.Builder().build()
            }
            // Premium users get the app's own banner image instead of an AdMob ad
            if (isPremium.value == true) {
                // The download URL is fetched again on every bind of a transition row. The success
                // listener runs on the main thread, so Glide can load straight into img. No
                // failure listener is set, so on failure img stays unchanged.
                storageRef.child("advert/myAdvert/square_banner.png").downloadUrl.addOnSuccessListener(TaskExecutors.MAIN_THREAD) {
                    try {
                        GlideApp.with(holder.img).asDrawable().load(it).centerInside().into(holder.img)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            } else {
                holder.advert.loadAd(adRequest)
            }
            // With a target chapter, the panel reads from-name then to-name with the swap icon.
            // Without one, it shows the chapter_end text followed by the current chapter's name.
            if (item.to != null) {
                holder.trFrom.text = item.from.name
                holder.trTo.text = item.to?.name
                holder.swap.visibility = View.VISIBLE
            } else {
                holder.trFrom.text = holder.itemView.context.getString(R.string.chapter_end)
                holder.trTo.text = item.from.name
                holder.swap.visibility = View.GONE
            }
            // A Next transition with no target labels the button chapter_close. Every Prev
            // transition gets chapter_prev.
            if (item is ChapterTransition.Next) {
                if (item.to != null) {
                    holder.moveBtn.text = holder.itemView.context.getString(R.string.chapter_next)
                } else {
                    holder.moveBtn.text = holder.itemView.context.getString(R.string.chapter_close)
                }
            } else {
                holder.moveBtn.text = holder.itemView.context.getString(R.string.chapter_prev)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = WebtoonViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_img_webtoon, parent, false), listener)

    /**
     * With next, currChapter's pages are appended, followed by a Next transition. For example, 10
     * existing items plus 20 pages gives 31, and the insert range starts at 31-20-1=10 with 21
     * items. Without next, the pages are prepended, with a Prev transition in front only when
     * prevChapter exists. For example, 15 pages give a range of 0 with 16 items.
     */
    fun updateData(chapter: ViewerChapters, next: Boolean) {
        if (next) {
            val nextPages = chapter.currChapter.pages
            items.addAll(nextPages)
            items.add(ChapterTransition.Next(chapter.currChapter, chapter.nextChapter))
            notifyItemRangeInserted(items.size - nextPages.size - 1, nextPages.size + 1)
        } else {
            val currPages = chapter.currChapter.pages
            val prevChapter = chapter.prevChapter
            if (prevChapter != null) {
                items.add(0, ChapterTransition.Prev(chapter.currChapter, prevChapter))
                items.addAll(1, currPages)
                notifyItemRangeInserted(0, currPages.size + 1)
            } else {
                items.addAll(0, currPages)
                notifyItemRangeInserted(0, currPages.size)
            }
        }
    }

    /**
     * indexOf matches by equals. If the transition is not in items, or it has no target, nothing
     * changes. Otherwise the target's state is set to 1 on the shared chapter object. A new
     * transition of the direction given by next then replaces the old one, and notifyItemChanged
     * rebinds that row.
     */
    override fun updateState(transition: ChapterTransition, next: Boolean) {
        val position = items.indexOf(transition)
        val from = transition.from
        val to = transition.to
        if (to != null && position != -1) {
            to.state = 1
            items[position] = if (next) ChapterTransition.Next(from, to) else ChapterTransition.Prev(from, to)
            notifyItemChanged(position)
        }
    }

    inner class WebtoonViewHolder(view: View, val listener: ReaderInterface) : RecyclerView.ViewHolder(view),
            View.OnClickListener {
        val imageView: SubsamplingScaleImageView =
                itemView.findViewById(R.id.image_webtoon)
        val progressBar: ProgressBar = itemView.findViewById(R.id.progress_webtoon)
        val layout: LinearLayout =
                itemView.findViewById(R.id.transition_page_webtoon)
        val trFrom: TextView = itemView.findViewById(R.id.transition_from_webtoon)
        val webtoon: FrameLayout = itemView.findViewById(R.id.item_webtoon)
        val trTo: TextView = itemView.findViewById(R.id.transition_to_webtoon)
        val moveBtn: Button = itemView.findViewById(R.id.move_chapter_webtoon)
        val swap: ImageView = itemView.findViewById(R.id.swap)
        val advert: AdView = itemView.findViewById(R.id.adViewTransitionWeb)
        val img: ImageView = itemView.findViewById(R.id.advertWeb)
        val retry: Button = itemView.findViewById(R.id.retry_webtoon)
        /**
         * Created once per holder and reused across binds. It is tied to this holder's image,
         * progress bar and transition layout.
         */
        val loader = GlideImageLoader(imageView, progressBar, layout)

        init {
            // Only the move button is wired to this holder's onClick.
            moveBtn.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            // The item at the holder's current adapter position is cast to ChapterTransition and
            // passed to the listener.
            listener.clicked(items[bindingAdapterPosition] as ChapterTransition)
        }
    }

}
