// View accessors of layout bottom_search, which the Kotlin Android Extensions plugin generated.
package kotlinx.android.synthetic.main.bottom_search.view

import android.view.View
import android.widget.Button
import android.widget.ImageButton
import androidx.viewpager.widget.ViewPager
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.renledor.R

/**
 * Each property calls findViewById on the receiver at every read and caches nothing, so it finds
 * its view only when read on a view whose subtree holds that id.
 */
val View.appbarSearch: AppBarLayout get() = findViewById(R.id.appbarSearch)
val View.tab_layout: TabLayout get() = findViewById(R.id.tab_layout)
val View.view_pager: ViewPager get() = findViewById(R.id.view_pager)
val View.search_button: ImageButton get() = findViewById(R.id.search_button)
val View.action_source_btn: Button get() = findViewById(R.id.action_source_btn)
