// View accessors of layout tab_update, which the Kotlin Android Extensions plugin generated.
package kotlinx.android.synthetic.main.tab_update.view

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.shimmer.ShimmerFrameLayout
import com.renledor.R

/**
 * Every read looks the id up again under the receiver view; keep the result in a local when it is
 * used repeatedly.
 */
val View.new_manga_grid: RecyclerView get() = findViewById(R.id.new_manga_grid)
val View.shimmer_update_list: RecyclerView get() = findViewById(R.id.shimmer_update_list)
val View.new_manga_progress: ProgressBar get() = findViewById(R.id.new_manga_progress)
/**
 * The type must match the layout's view; another class there fails with ClassCastException on
 * read.
 */
val View.shimmer_update: ShimmerFrameLayout get() = findViewById(R.id.shimmer_update)
val View.count_new_manga: TextView get() = findViewById(R.id.count_new_manga)
