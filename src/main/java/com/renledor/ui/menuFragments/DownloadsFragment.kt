/*
 * Shows the downloaded manga in a three-column grid kept in step with the view model's download
 * list, and lets the user open one in the reader or delete downloads singly or as a batch.
 * onCreateView builds the grid, subscribes to the download list and wires the header menu button
 * and the cancel button, while getMenu answers per-item callbacks from the adapter. The fields
 * toEdit and first are shared by the header menu, the cancel button and delete: toEdit picks which
 * header popup appears, and first decides whether the next edit action selects all items or clears
 * the selection. delete works on the IO dispatcher per download, then the fragment leaves
 * selection mode at once.
 */
package com.renledor.ui.menuFragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.PopupMenu
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renledor.R
import com.renledor.core.db.model.DownloadManga
import com.renledor.core.db.viewModel.MangaViewModel
import com.renledor.core.theme.ThemeHelper
import com.renledor.ui.base.fragment.BaseFragment
import com.renledor.ui.menuFragments.adapter.DownloadAdapter
import com.renledor.ui.reader.ReaderActivity
import com.renledor.utils.interfaces.AdapterInterface
import com.renledor.widgets.fastScroll.RFastScroller
import com.google.android.material.appbar.AppBarLayout
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DownloadsFragment : BaseFragment(), AdapterInterface {
    /**
     * Created in onCreateView; its mangaArray, editArray and chosenArray lists are read and
     * rewritten directly by this fragment.
     */
    private var downloadAdapter: DownloadAdapter? = null
    private val mangaViewModel: MangaViewModel by viewModels()
    /**
     * True while selection mode is on; the header button shows the edit popup instead of the plain
     * one.
     */
    private var toEdit: Boolean = false
    /**
     * Whether the next d_edit selects every item (true) or clears the selection (false); flipped
     * on each d_edit and set back to true by cancel and by delete.
     */
    private var first: Boolean = true

    /**
     * Called back by the adapter; acts only for type "download" and a non-negative position, and
     * builds a popup bound to that one item.
     */
    override fun getMenu(adapterPosition: Int, v: ImageButton, type: String?) {

        if (type == "download") {
            if (adapterPosition >= 0) {
                val manga = downloadAdapter?.mangaArray?.get(adapterPosition)
                if (manga != null) {
                    val popup = PopupMenu(popupContext, v)
                    popup.inflate(R.menu.popup_download_menu)
                    popup.setOnMenuItemClickListener { item ->
                        when (item.itemId) {
                            R.id.d_delete -> {
                                delete(listOf(manga))
                                true
                            }
                            R.id.d_read -> {
                                lifecycleScope.launch(Dispatchers.IO) {
                                    // Looks up the stored manga by name and source off the main
                                    // thread; with no stored record nothing is opened.
                                    val currentManga = mangaViewModel.readCurrent(manga.name, manga.source)
                                    if (currentManga != null) {
                                        val chapterList = currentManga.chapters
                                        val intent = Intent(requireContext(), ReaderActivity::class.java)
                                        // The reader starts at the last index of the chapter list,
                                        // so a manga with 12 chapters opens at position 11.
                                        intent.putExtra("position", chapterList!!.size - 1)
                                        intent.putExtra("source", manga.source)
                                        intent.putExtra("isDownload", true)
                                        intent.putExtra("name", manga.name)
                                        intent.putExtra("imgUrl", manga.imgUrl)
                                        intent.putExtra("urlManga", manga.urlManga)
                                        startActivity(intent)
                                    }

                                }
                                // Returns at once; the reader opens later, once the lookup
                                // finishes.
                                true
                            }
                            else -> false
                        }
                    }
                    popup.show()
                }

            }

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.bottom_downloads, container, false)
        setTheme(view)
        // The fragment passes itself as the AdapterInterface, so the item buttons call getMenu
        // above.
        downloadAdapter = DownloadAdapter(this)
        val recycler = view.findViewById<RecyclerView>(R.id.download_manga_grid)
        recycler.adapter = downloadAdapter
        recycler.layoutManager = GridLayoutManager(requireContext(), 3, GridLayoutManager.VERTICAL, false)
        RFastScroller(
            view.findViewById(R.id.download_manga_grid),
            ContextCompat.getColor(requireContext(), R.color.blue),
            ContextCompat.getColor(requireContext(), R.color.blue)
        )

        // Each emission replaces the adapter contents and refills editArray with one false per
        // item so both lists stay the same length, for example 7 downloads give 7 false flags; the
        // count label shows the emitted list size.
        mangaViewModel.readDownload().observe(viewLifecycleOwner, Observer { manga ->
            val adapter = downloadAdapter
            if (adapter != null) {
                adapter.mangaArray.clear()
                adapter.editArray.clear()
                adapter.mangaArray.addAll(manga)
                repeat(adapter.mangaArray.size) {
                    adapter.editArray.add(false)
                }
                adapter.notifyDataSetChanged()
            }
            view.findViewById<TextView>(R.id.count_download_manga).text = getString(R.string.count_manga) + " " + manga.size.toString()
        })
        // The popup shown depends on toEdit: the edit popup in selection mode, otherwise the popup
        // that enters it.
        view.findViewById<ImageButton>(R.id.imageView4).setOnClickListener {
            if (toEdit) {

                val popup = PopupMenu(popupContext, view.findViewById(R.id.imageView4))
                popup.inflate(R.menu.popup_menu_download_edit)
                popup.setOnMenuItemClickListener { item ->
                    when (item.itemId) {
                        R.id.d_edit -> {
                            downloadAdapter?.run {
                                // On the first press every item is flagged and copied into
                                // chosenArray; the next press clears both lists and unflags all,
                                // and presses keep alternating.
                                if (first) {
                                    editArray.clear()
                                    chosenArray.clear()
                                    repeat(mangaArray.size) {
                                        editArray.add(true)
                                        chosenArray.add(mangaArray[it])
                                    }

                                } else {
                                    editArray.clear()
                                    chosenArray.clear()
                                    repeat(mangaArray.size) {
                                        editArray.add(false)
                                    }

                                }

                                notifyDataSetChanged()
                            }
                            first = !first
                            true
                        }
                        R.id.d_remove -> {

                            // Deletes whatever chosenArray holds; an empty selection still passes
                            // through delete, which ends selection mode.
                            downloadAdapter?.chosenArray?.let { delete(it) }
                            true
                        }
                        else -> false
                    }
                }
                popup.show()
            } else {
                val popup = PopupMenu(popupContext, view.findViewById(R.id.imageView4))
                popup.inflate(R.menu.popup_menu_download)
                popup.setOnMenuItemClickListener { item ->
                    when (item.itemId) {
                        R.id.d_select_delete -> {
                            // Enters selection mode: the title is hidden, the cancel button shown
                            // and the adapter told to show its edit state.
                            toEdit = true
                            view.findViewById<TextView>(R.id.download_title)?.isVisible = false
                            view.findViewById<ImageButton>(R.id.cancel_action_download)?.isVisible = true
                            downloadAdapter?.setEdit(toEdit)
                            true
                        }
                        else -> false
                    }
                }
                popup.show()
            }
        }


        // Leaves selection mode; resetting first makes the next d_edit select all again.
        view.findViewById<ImageButton>(R.id.cancel_action_download).setOnClickListener {
            toEdit = false
            first = true
            downloadAdapter?.setEdit(toEdit)
            view.findViewById<ImageButton>(R.id.cancel_action_download).visibility = View.GONE
            view.findViewById<TextView>(R.id.download_title).visibility = View.VISIBLE
        }
        return view

    }

    /**
     * Applies ThemeHelper colors to the app bar, texts and both header buttons; onCreateView calls
     * it before the adapter is set.
     */
    override fun setTheme(view: View) {
        view?.run {
            findViewById<AppBarLayout>(R.id.appbarDownloads).backgroundTintList = ThemeHelper.colorBars
            findViewById<TextView>(R.id.download_title).setTextColor(ThemeHelper.colorText)
            findViewById<TextView>(R.id.count_download_manga).setTextColor(ThemeHelper.colorText)
            findViewById<ImageButton>(R.id.cancel_action_download).run {
                backgroundTintList = ThemeHelper.colorBars
                imageTintList = ThemeHelper.colorImageButton
            }
            findViewById<ImageButton>(R.id.imageView4).run {
                backgroundTintList = ThemeHelper.colorBars
                imageTintList = ThemeHelper.colorImageButton
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * For each download, clears its chapter paths, removes its folder from disk, saves the stored
     * manga, drops the item from the adapter and then deletes the download record.
     */
    private fun delete(list: List<DownloadManga>) {
        lifecycleScope.launch(Dispatchers.IO) {
            list.forEach { download ->
                val manga = mangaViewModel.readCurrent(download.name, download.source)
                if (manga != null) {
                    manga.chapters!!.forEach {
                        val path = it.path!!
                        // The path is cleared before the update below, so the saved chapters no
                        // longer point at the removed files.
                        it.path = ""
                        if (path.isNotEmpty()) {
                            val file = File(path)
                            if (file.exists()) {
                                // Cut the path after its last folder named as the manga to remove
                                // the manga's whole folder
                                file.parent?.let { parent ->
                                    val folder = File("$parent/".replaceAfterLast("/${download.name}/", ""))
                                    // After the first chapter removes the whole folder, later
                                    // chapters' files no longer exist and are skipped by the
                                    // exists check.
                                    folder.deleteRecursively()
                                }
                            }
                        }

                    }
                    mangaViewModel.updateCurrent(manga)
                    // The adapter lists are changed and redrawn on the main thread, not on the IO
                    // thread running this loop.
                    withContext(Dispatchers.Main) {
                        downloadAdapter?.run {
                            mangaArray.remove(download)
                            notifyDataSetChanged()
                        }
                    }
                    // Runs only when a stored manga was found, so a download without one keeps its
                    // record.
                    mangaViewModel.deleteDownload(download.name, download.source)
                }
            }

        }
        // This reset runs right after the coroutine is launched, without waiting for the deletions
        // to finish.
        toEdit = false
        first = true
        downloadAdapter?.setEdit(toEdit)
        view?.findViewById<ImageButton>(R.id.cancel_action_download)?.isVisible = false
        view?.findViewById<TextView>(R.id.download_title)?.isVisible = true
    }
}
