// View accessors of layout manga_desc, which the Kotlin Android Extensions plugin generated.
package kotlinx.android.synthetic.main.manga_desc

import android.app.Activity
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.renledor.R

/**
 * Every property searches the activity's current content view by id at each read, so these work
 * only after a layout holding the manga_desc ids is set.
 */
val Activity.chapters_list: RecyclerView get() = findViewById(R.id.chapters_list)
val Activity.back_button: ImageButton get() = findViewById(R.id.back_button)
val Activity.manga_download: ImageButton get() = findViewById(R.id.manga_download)
val Activity.grid_activity: LinearLayout get() = findViewById(R.id.grid_activity)
val Activity.grid_title: LinearLayout get() = findViewById(R.id.grid_title)
val Activity.grid_desc: LinearLayout get() = findViewById(R.id.grid_desc)
val Activity.grid_chap: LinearLayout get() = findViewById(R.id.grid_chap)
val Activity.toolbar_grid: Toolbar get() = findViewById(R.id.toolbar_grid)
/**
 * Members win over extensions in Kotlin, so inside an Activity subclass with its own name member
 * the bare name refers to that member, not this TextView.
 */
val Activity.name: TextView get() = findViewById(R.id.name)
val Activity.manga_author: TextView get() = findViewById(R.id.manga_author)
val Activity.manga_status: TextView get() = findViewById(R.id.manga_status)
val Activity.manga_desc: TextView get() = findViewById(R.id.manga_desc)
val Activity.manga_genre: TextView get() = findViewById(R.id.manga_genre)
val Activity.grid_chap_title: TextView get() = findViewById(R.id.grid_chap_title)
val Activity.grid_genre_title: TextView get() = findViewById(R.id.grid_genre_title)
val Activity.grid_desc_title: TextView get() = findViewById(R.id.grid_desc_title)
val Activity.manga_favorite: Button get() = findViewById(R.id.manga_favorite)
val Activity.manga_continue: Button get() = findViewById(R.id.manga_continue)
val Activity.manga_chapters: Button get() = findViewById(R.id.manga_chapters)
val Activity.all_chapters: Button get() = findViewById(R.id.all_chapters)
/**
 * The declared type must match the layout's widget; a view of another class makes the read throw
 * ClassCastException.
 */
val Activity.progress_manga: ProgressBar get() = findViewById(R.id.progress_manga)
/**
 * Reading a property inside a scroll or list callback repeats the search each time; keep the
 * result in a local instead.
 */
val Activity.scroll_manga: NestedScrollView get() = findViewById(R.id.scroll_manga)
