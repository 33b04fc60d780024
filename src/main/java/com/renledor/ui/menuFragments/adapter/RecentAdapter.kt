/*
 * Shows recently read manga in a RecyclerView. Each row gets its name, its chapter, a cover loaded
 * through Glide, and a label giving its age, worked out from the stored timestamp at bind time.
 * Tapping the card opens ReaderActivity with the entry's fields as intent extras. The overflow
 * button passes its current position to the AdapterInterface listener, tagged "recent". Rows are
 * appended through updateData, which notifies only the inserted range; mangaArray is public and
 * mutable, so any other edit needs its own notify call.
 */
package com.renledor.ui.menuFragments.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.renledor.R
import com.renledor.core.db.model.RecentManga
import com.renledor.core.theme.ThemeHelper
import com.renledor.ui.reader.ReaderActivity
import com.renledor.utils.glide.GlideApp
import com.renledor.utils.interfaces.AdapterInterface

class RecentAdapter(private val listener: AdapterInterface) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Backing list read directly by getItemCount and onBindViewHolder; the position of an item
     * here is its row index.
     */
    var mangaArray = mutableListOf<RecentManga>()
    private val themeHelper = ThemeHelper

    override fun getItemCount() = mangaArray.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as RecentViewHolder
        val manga = mangaArray[position]
        viewHolder.fullName.text = manga.name
        // manga.data is used as an epoch timestamp in milliseconds, so this gives the elapsed
        // milliseconds since it was stored.
        val convertedTime = System.currentTimeMillis() - manga.data
        val minutes = 1000 * 60L
        val hours = minutes * 60
        val days = hours * 24
        // Each unit is whole-number division of the same elapsed value, so 90 minutes (5,400,000
        // ms) gives cMinute 90, cHour 1 and cDays 0. Months count as 30-day blocks and years as
        // 365-day blocks, so 45 days gives cMonth 1.
        val cMinute = convertedTime / minutes
        val cHour = convertedTime / hours
        val cDays = convertedTime / days
        val cMonth = convertedTime / (days * 30)
        val cYears = convertedTime / (days * 365)
        val context: Context = viewHolder.itemView.context
        // Relative time label; counts of 2..4 use their own plural form
        when {
            convertedTime == 0L -> {
                viewHolder.date.text = context.getString(R.string.recent_right_now)
            }
            // A time after now, e.g. after the clock was set back, reads as just now.
            convertedTime < 0L -> {
                viewHolder.date.text = context.getString(R.string.recent_right_now)
            }
            // Branches run from the largest unit down, so the first unit with a nonzero count
            // wins. For example, 400 days gives cYears 1 and the text "1 " followed by the years
            // string.
            cYears > 0 -> {
                val time = "$cYears${' '}${context.getString(R.string.recent_years_ago)}"
                viewHolder.date.text = time
            }
            cMonth > 0 && cYears < 1 -> {
                when {
                    cMonth == 1L -> {
                        viewHolder.date.text = context.getString(R.string.recent_month_ago)
                    }
                    cMonth in 2..4 -> {
                        val time = "$cMonth${' '}${context.getString(R.string.recent_month_24)}"
                        viewHolder.date.text = time
                    }
                    else -> {
                        val time = "$cMonth${' '}${context.getString(R.string.recent_months)}"
                        viewHolder.date.text = time
                    }
                }
            }
            // Days 1 and 2 use their own words instead of a number. A count of 29 days still lands
            // here because cMonth is 0, and it takes the general days form.
            cDays > 0 && cMonth < 1 -> {
                when (cDays) {
                    1L -> {
                        viewHolder.date.text = context.getString(R.string.recent_yesterday)
                    }
                    2L -> {
                        viewHolder.date.text = context.getString(R.string.recent_before_yesterday)
                    }
                    in 3..4 -> {
                        val time = "$cDays${' '}${context.getString(R.string.recent_day_ago)}"
                        viewHolder.date.text = time
                    }
                    else -> {
                        val time = "$cDays${' '}${context.getString(R.string.recent_days)}"
                        viewHolder.date.text = time
                    }
                }
            }
            cHour > 0 && cDays < 1 -> {
                when {
                    cHour == 1L -> {
                        viewHolder.date.text = context.getString(R.string.recent_hour_ago)
                    }
                    cHour in 2..4 -> {
                        val time = "$cHour${' '}${context.getString(R.string.recent_hour_24)}"
                        viewHolder.date.text = time
                    }
                    else -> {
                        val time = "$cHour${' '}${context.getString(R.string.recent_hours)}"
                        viewHolder.date.text = time
                    }
                }
            }
            // For example, 3 minutes gives "3 " followed by the minute_24 string, and 7 minutes
            // uses the general minutes string.
            cMinute > 0 && cHour < 1 -> {
                when {
                    cMinute == 1L -> {
                        viewHolder.date.text = context.getString(R.string.recent_minute_ago)
                    }
                    cMinute in 2..4 -> {
                        val time = "$cMinute${' '}${context.getString(R.string.recent_minute_24)}"
                        viewHolder.date.text = time
                    }
                    else -> {
                        val time = "$cMinute${' '}${context.getString(R.string.recent_minutes)}"
                        viewHolder.date.text = time
                    }
                }
            }
            // Under 60,000 ms cMinute is 0, so anything from 1 ms to 59 s reads as right now.
            cMinute < 1 -> {
                viewHolder.date.text = context.getString(R.string.recent_right_now)
            }
        }
        viewHolder.chapter.text = manga.chapter
        // The listener is set again on every bind and replaces the one on a recycled holder, so
        // the intent always carries the manga bound at that moment.
        viewHolder.gridCard.setOnClickListener {
            val contextIntent: Context = viewHolder.itemView.context
            val showManga = Intent(contextIntent, ReaderActivity::class.java)
            showManga.putExtra("position", manga.position)
            showManga.putExtra("source", manga.source)
            showManga.putExtra("name", manga.name)
            showManga.putExtra("imgUrl", manga.imgUrl)
            showManga.putExtra("urlManga", manga.urlManga)
            ContextCompat.startActivity(viewHolder.itemView.context, showManga, null)
        }
        // Glide's timeout is in milliseconds, so this allows five minutes. If the load fails,
        // no_image is shown. An exception thrown while the request is being built is only printed.
        try {
            val context: Context = viewHolder.itemView.context
            GlideApp.with(context)
                .load(manga.imgUrl)
                .timeout(300000)
                .error(R.drawable.no_image)
                .into(viewHolder.imageView)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val mLayoutInflater = LayoutInflater.from(parent.context)
        // attachToRoot is false because RecyclerView attaches the row itself.
        return RecentViewHolder(mLayoutInflater.inflate(R.layout.item_recent, parent, false), listener)
    }

    /**
     * Inner so that it can reach the adapter's themeHelper. The init block runs once per holder,
     * so theme colors are applied when the view is created, not on each bind.
     */
    inner class RecentViewHolder(view: View, listener: AdapterInterface) : RecyclerView.ViewHolder(view) {
        val imageView: ImageView = view.findViewById(R.id.img_recent_manga)
        val fullName: TextView = view.findViewById(R.id.recent_fullname)
        val chapter: TextView = view.findViewById(R.id.recent_chapter)
        val date: TextView = view.findViewById(R.id.recent_date)
        val popupMenu: ImageButton = view.findViewById(R.id.recent_set)
        val gridCard: CardView = view.findViewById(R.id.recent_card)
        init {
            gridCard.backgroundTintList = themeHelper.colorBars
            fullName.setTextColor(themeHelper.colorText)
            chapter.setTextColor(themeHelper.colorText)
            date.setTextColor(themeHelper.colorText)
            popupMenu.backgroundTintList = themeHelper.colorBars
            popupMenu.setOnClickListener {
                // bindingAdapterPosition is read at click time, so it reflects the row's current
                // place after insertions. RecyclerView returns NO_POSITION (-1) when the holder is
                // not bound.
                listener.getMenu(bindingAdapterPosition, popupMenu, "recent")
            }
        }
    }

    /**
     * Appends the new items, then notifies from the old size. For example, 5 existing items plus 3
     * new ones give size 8 and a call to notifyItemRangeInserted(5, 3). An empty list notifies a
     * range of zero items.
     */
    fun updateData(manga: List<RecentManga>) {
        mangaArray.addAll(manga)
        notifyItemRangeInserted(mangaArray.size - manga.size, manga.size)
    }
}
