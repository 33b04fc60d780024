/*
 * Shows the recent-manga list as a vertical RecyclerView that grows ten rows at a time.
 * onCreateView wires up the adapter, the layout manager and a scroll listener, then calls
 * updateData for the first page, and updateData runs again each time the last row comes into view.
 * updateData rereads the whole recent list on the IO dispatcher and gives the adapter only the
 * slice past the rows it already holds. The page counter and the isLoading flag are shared between
 * the listener and updateData, and they are changed only on the main thread. getMenu opens a popup
 * for each row that either opens the entry's description screen or deletes the entry.
 */
package com.renledor.ui.menuFragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renledor.R
import com.renledor.core.db.viewModel.MangaViewModel
import com.renledor.ui.base.fragment.BaseFragment
import com.renledor.ui.menuFragments.adapter.RecentAdapter
import com.renledor.ui.tabFragment.descActivity.MangaDesc
import com.renledor.utils.interfaces.AdapterInterface
import com.google.android.material.appbar.AppBarLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RecentFragment : BaseFragment(), AdapterInterface {

    private val mangaViewModel: MangaViewModel by viewModels()

    /**
     * Counts the ten-row pages requested so far. It starts at 0, so the first updateData asks for
     * page 1, and it grows on every call, even when no rows are left.
     */
    private var page = 0
    private var recentAdapter: RecentAdapter? = null
    private var recentManager: LinearLayoutManager? = null
    /**
     * True while a read is running, so scroll events during that read don't start a second
     * updateData. It is cleared on the main thread whether the read succeeds or throws.
     */
    private var isLoading = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.bottom_recent, container, false)

        recentManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)

        setTheme(rootView)

        recentAdapter = RecentAdapter(this@RecentFragment)
        rootView.findViewById<RecyclerView>(R.id.recent).also {
            it.adapter = recentAdapter
            it.layoutManager = recentManager
            it.addOnScrollListener(
                object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        if (!isLoading) {
                            // Load the next page once the last item becomes visible
                            if (recentManager?.findLastVisibleItemPosition() == recentManager?.let { (it.itemCount - 1) }) {
                                view?.findViewById<ProgressBar>(R.id.bottom_recent_progress)?.isVisible = true
                                updateData()
                            }
                        }
                    }
                }
            )
        }

        // Loads the first page, moving page from 0 to 1.
        updateData()

        return rootView
    }

    override fun getMenu(position: Int, button: ImageButton, pref: String?) {
        // Only rows tagged "recent" get a menu, and a negative position opens nothing.
        if (pref != "recent") return

        if (position >= 0) {
            // Reads the entry from the adapter's own array, so the position must match what the
            // adapter holds right now.
            val manga = recentAdapter?.mangaArray?.get(position)
            if (manga != null) {
                val popupMenu = PopupMenu(popupContext, button)
                popupMenu.inflate(R.menu.popup_recent_menu)

                popupMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                    override fun onMenuItemClick(item: MenuItem): Boolean {

                        when (item.itemId) {
                            R.id.popup_recent_open -> {
                                // The four extras give MangaDesc the chosen entry's cover URL,
                                // name, manga URL and source.
                                val intent = Intent(requireContext(), MangaDesc::class.java)
                                intent.putExtra("imgUrl", manga.imgUrl)
                                intent.putExtra("nameMain", manga.name)
                                intent.putExtra("urlManga", manga.urlManga)
                                intent.putExtra("source", manga.source)
                                startActivity(intent)
                            }
                            R.id.popup_recent_del -> {
                                // The row leaves the list once its record is gone, so the page read
                                // that the shorter list starts no longer finds it.
                                lifecycleScope.launch(Dispatchers.IO) {
                                    // Deletes by name and source on the IO dispatcher. The adapter
                                    // row is removed only after that call returns, back on the
                                    // main thread.
                                    mangaViewModel.repository.mangaDao.deleteCurrentRecent(manga.name, manga.source)
                                    withContext(Dispatchers.Main) {
                                        recentAdapter?.mangaArray?.remove(manga)
                                        recentAdapter?.notifyDataSetChanged()
                                    }
                                }
                                // The toast appears right away, before the background delete has
                                // finished.
                                Toast.makeText(requireContext(), getString(R.string.toast_delete), Toast.LENGTH_SHORT).show()
                            }

                            else -> {
                                // Unknown menu ids return false so they stay unhandled, while the
                                // two handled ids reach return true.
                                return false
                            }

                        }
                        return true
                    }
                })
                popupMenu.show()
            }
        }
    }

    override fun setTheme(view: View) {
        view.findViewById<AppBarLayout>(R.id.appbarRecent).apply {
            // The bar and title colors come from themeHelper, so both follow the current theme.
            backgroundTintList = themeHelper.colorBars

        }

        view.findViewById<TextView>(R.id.include_recent_title).apply {
            setTextColor(themeHelper.colorText)
        }
    }

    private fun updateData() {
        // Incremented before the read so the slice below ends at page * 10. isLoading is set
        // before launching so the scroll listener stays quiet until the result is applied.
        ++page
        isLoading = true
        lifecycleScope.launch (Dispatchers.IO) {
            try {
                // The whole list is read every time, and only the rows past manager.itemCount are
                // new to the adapter.
                recentManager?.let { manager ->
                    val data = mangaViewModel.readRecentPage()
                    // Items are shown in pages of 10
                    val pages = data.size / 10F
                    withContext(Dispatchers.Main) {
                        // With 25 records: page 1 gives pages 2.5 and subList(0, 10), and page 2
                        // gives subList(10, 20). On page 3, 2.5 < 3, so the else branch drops the
                        // 20 shown rows and adds the last 5. Page 4 finds nothing left and adds
                        // nothing.
                        if (pages >= page) {
                            // Taken only when at least page * 10 records exist, so the upper bound
                            // lies inside the list.
                            recentAdapter?.updateData(data.subList(manager.itemCount, page * 10))
                        } else {
                            val remainder = data.drop(manager.itemCount)
                            if (remainder.isNotEmpty())recentAdapter?.updateData(remainder)
                        }
                        isLoading = false
                        view?.findViewById<ProgressBar>(R.id.bottom_recent_progress)?.isGone = true
                    }
                }

            } catch (e: Exception) {
                // Any failure in the read or the slice is printed and the loading state is reset,
                // so a later scroll can try again.
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    isLoading = false
                    view?.findViewById<ProgressBar>(R.id.bottom_recent_progress)?.isGone = true
                }
            }
        }
    }

    override fun onDestroyView() {
        // Adds nothing beyond the base class's view teardown.
        super.onDestroyView()
    }
}
