/*
 * Shows one source's manga catalogue as a three-column grid that grows by 30-item pages as the
 * user scrolls. Each non-null SavedInst from readSave sets the source, resets the page counter and
 * the adapter, rebinds the count label to that source's database LiveData and calls updateData.
 * updateData serves a page from the database while enough rows are stored, and otherwise asks the
 * source's parser repository for it. The fields source, page and isLoading are shared by the
 * scroll listener, the readSave observer and updateData, and a captured source drops pages that
 * finish after a switch.
 */
package com.renledor.ui.tabFragment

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
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renledor.R
import com.renledor.core.db.model.AllManga
import com.renledor.core.db.model.CurrentManga
import com.renledor.core.db.model.FavoriteManga
import com.renledor.core.db.model.SavedInst
import com.renledor.core.db.model.Source
import com.renledor.core.db.viewModel.MangaViewModel
import com.renledor.core.network.NetworkHelper
import com.renledor.core.parser.helper.ParserHelper
import com.renledor.core.parser.sites.RuSources
import com.renledor.ui.base.fragment.BaseFragment
import com.renledor.ui.reader.ReaderActivity
import com.renledor.ui.tabFragment.adapter.GridAllAdapter
import com.renledor.ui.tabFragment.adapter.ShimmerAdapter
import com.renledor.utils.ext.deleteDup
import com.renledor.utils.interfaces.AdapterInterface
import com.renledor.widgets.fastScroll.RFastScroller
import com.facebook.shimmer.ShimmerFrameLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Also acts as the grid adapter's callback: GridAllAdapter receives this fragment, and getMenu
 * answers its per-item menu button.
 */
class AllFragment : BaseFragment(), AdapterInterface {
    private var allMangaAdapter: GridAllAdapter? = null
    private var shimmerAdapter: ShimmerAdapter? = null
    private var allManga: LiveData<List<AllManga>>? = null
    private var allManager: GridLayoutManager? = null
    private val mangaViewModel: MangaViewModel by viewModels()
    private val shimmerCount = 12
    /**
     * Pages requested so far for the current source. A value of 0 means none; updateData
     * increments it before loading and a failed load steps it back.
     */
    private var page = 0
    /**
     * Set from the start of updateData until its page is shown or fails. The scroll listener
     * starts no load while it is true.
     */
    private var isLoading = false
    /**
     * Replaced by each non-null SavedInst. updateData compares it with a copy taken at launch to
     * spot a switch.
     */
    private var source: Source = RuSources.READMANGA
    /**
     * Shows the count string plus the size of the whole list stored for the current source, which
     * can differ from the number of cells in the grid.
     */
    private val observer = Observer { list: List<AllManga?>? ->
        view?.findViewById<TextView?>(R.id.tv_count)?.text = getString(R.string.count_manga) + " " + list!!.size
    }

    private fun updateData() {
        page++
        isLoading = true
        val chosen = source
        // Database and network work run on IO. The adapter and the views are touched only inside
        // the Main blocks.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val manager = allManager ?: return@launch
                val mangaList = mangaViewModel.repository.mangaDao.readAll(source.url)
                // This is the fractional number of stored pages. For example, 75 rows give 2.5, so
                // pages 1 and 2 come from the database and page 3 goes to the network.
                val allPage = mangaList.size / 30f
                withContext(Dispatchers.Main) main@{
                    // A page that comes back after another source was chosen is dropped whole, so
                    // the chosen source's load stays the one running.
                    if (chosen !== source) return@main
                    if (allPage >= page) {
                        // Тут все загружено из бд
                        allMangaAdapter?.let { adapter ->
                            val newData = mangaList.subList(manager.itemCount, page * 30)
                            adapter.mangaArray.addAll(newData)
                            adapter.notifyItemRangeInserted(adapter.mangaArray.size - newData.size, newData.size)
                        }
                    } else {
                        // Подгружаем с сайта
                        val mangaListBase = withContext(Dispatchers.IO) {
                            // If the fragment is no longer attached, requireContext throws, and
                            // the catch below steps the page back.
                            val context = requireContext()
                            val helper = NetworkHelper(context)
                            val okHttpClient = helper.client

                            // The token stored under the REMANGA name is passed whichever source
                            // is chosen.
                            val token = prefHelper.getAccessToken(context, RuSources.REMANGA.name)
                            val repository = ParserHelper.getRepository(source.url)
                            // A source with no repository yields an empty list. That adds nothing,
                            // but the loader below is still cleared.
                            repository?.getAllManga(page, source.url!!, mangaViewModel, okHttpClient, token) ?: emptyList()
                        }
                        // Checked again because the network call can outlast a source switch.
                        if (chosen !== source) return@main
                        withContext(Dispatchers.Main) {
                            if (mangaListBase.isNotEmpty()) {
                                allMangaAdapter?.let { adapter ->
                                    val distinctData = mangaListBase.deleteDup(adapter.mangaArray)
                                    adapter.mangaArray.addAll(distinctData)
                                    adapter.notifyItemRangeInserted(adapter.mangaArray.size - distinctData.size, distinctData.size)
                                }
                            }
                        }
                    }

                    // Скрываем лоадер в любом случае
                    isLoading = false
                    // Both the bottom progress bar and the first-load shimmer are hidden after
                    // either branch, including when a network page comes back empty.
                    view?.findViewById<ProgressBar?>(R.id.prog_load)?.isGone = true
                    view?.findViewById<ShimmerFrameLayout?>(R.id.all_shimmer_layout)?.let {
                        it.isGone = true
                        it.stopShimmerAnimation()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // The flag is cleared here as well. Otherwise a failed load would leave isLoading
                // true and the scroll listener would never ask for more. The page steps back, so
                // the next load asks for the failed page again.
                withContext(Dispatchers.Main) {
                    // After a switch, the readSave observer has already reset the page to 0 for
                    // the new source, so the counter is left alone.
                    if (chosen === source) page--
                    isLoading = false
                    view?.findViewById<ProgressBar?>(R.id.prog_load)?.isGone = true
                    view?.findViewById<ShimmerFrameLayout?>(R.id.all_shimmer_layout)?.let {
                        it.isGone = true
                        it.stopShimmerAnimation()
                    }
                }
            }
        }
    }


    override fun getMenu(position: Int, button: ImageButton, type: String?) {
        if (type == "allManga") {
            // Nothing happens until the adapter exists.
            val oneManga = allMangaAdapter?.mangaArray?.get(position) ?: return
            val popup = PopupMenu(popupContext, button)
            popup.inflate(R.menu.popup_menu)
            popup.setOnMenuItemClickListener { item: MenuItem ->
                when (item.itemId) {
                    R.id.add -> {
                        // Builds a favourite from the item's name, cover, URL and source. The
                        // remaining fields are the literals 0, true, "Читаю" and 0.
                        val favoriteManga = FavoriteManga(
                            0,
                            true,
                            "Читаю",
                            oneManga.name,
                            oneManga.imgUrl,
                            oneManga.urlManga,
                            0,
                            oneManga.source
                        )
                        mangaViewModel.addFavManga(favoriteManga)
                        Toast.makeText(requireContext(), getString(R.string.toast_add), Toast.LENGTH_SHORT).show()
                        true
                    }
                    R.id.read -> {
                        lifecycleScope.launch(Dispatchers.IO) {
                            // читаем действующую мангу
                            val lastManga: CurrentManga? = mangaViewModel.readCurrent(oneManga.name, oneManga.source)
                            try {
                                val context = requireContext()
                                val helper = NetworkHelper(context)
                                val okHttpClient = helper.client

                                val token = prefHelper.getAccessToken(context, RuSources.REMANGA.name)
                                val oneSiteManga = ParserHelper.getCurrentManga(
                                    oneManga.urlManga,
                                    lastManga,
                                    oneManga.source,
                                    mangaViewModel,
                                    okHttpClient,
                                    token
                                )
                                withContext(Dispatchers.Main) {
                                    oneSiteManga?.let {
                                        val intent = Intent(
                                            requireContext(),
                                            ReaderActivity::class.java
                                        )
                                        // The reader opens at the last index of the fetched
                                        // chapter list. A null result from getCurrentManga opens
                                        // nothing.
                                        intent.putExtra("position", oneSiteManga.chapters.size - 1)
                                        intent.putExtra("source", oneManga.source)
                                        intent.putExtra("name", oneManga.name)
                                        intent.putExtra("imgUrl", oneManga.imgUrl)
                                        intent.putExtra("urlManga", oneManga.urlManga)
                                        startActivity(intent)
                                    }
                                }
                            } catch (e: Exception) {
                                // A failed fetch is only printed, and the user sees no message.
                                e.printStackTrace()
                            }
                        }
                        true
                    }
                    else -> false
                }
            }
            popup.show()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.tab_all, container, false)
        // Kept in a field because updateData reads its itemCount to find where the next page
        // starts.
        allManager = GridLayoutManager(requireContext(), 3, RecyclerView.VERTICAL, false)
        setTheme(view)

        allMangaAdapter = GridAllAdapter(this)
        view.findViewById<RecyclerView>(R.id.all_manga_grid).adapter = allMangaAdapter
        view.findViewById<RecyclerView>(R.id.all_manga_grid).layoutManager = allManager

        shimmerAdapter = ShimmerAdapter()
        view.findViewById<RecyclerView>(R.id.shimmer_all_list).adapter = shimmerAdapter
        view.findViewById<RecyclerView>(R.id.shimmer_all_list).layoutManager = GridLayoutManager(requireContext(), 3, RecyclerView.VERTICAL, false)
        // Twelve placeholder cells fill the shimmer list until the first load hides the shimmer
        // layout.
        shimmerAdapter?.setData(shimmerCount)

        // Подгружаем следующую страницу, когда долистали до конца
        view.findViewById<RecyclerView>(R.id.all_manga_grid)
            .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    if (!isLoading) {
                        // Loads when the last visible position is the last item. With an empty
                        // grid, findLastVisibleItemPosition gives NO_POSITION (-1) and itemCount
                        // minus 1 is also -1, so a scroll event on an empty grid loads too.
                        if (allManager?.findLastVisibleItemPosition() == allManager?.itemCount?.minus(1)) {
                            this@AllFragment.view?.findViewById<ProgressBar?>(R.id.prog_load)?.isVisible = true
                            updateData()
                        }
                    }
                }
            })

        val gridScroll = view.findViewById<RecyclerView>(R.id.all_manga_grid)
        val accentColor = ContextCompat.getColor(requireContext(), R.color.blue)
        val rippleColor = ContextCompat.getColor(requireContext(), R.color.blue)
        RFastScroller(gridScroll, accentColor, rippleColor)

        // Each emission switches the whole tab to the saved source. Because the observer is tied
        // to viewLifecycleOwner, it also fires again when the view is rebuilt.
        mangaViewModel.readSave.observe(viewLifecycleOwner) { savedInst: SavedInst? ->
            if (savedInst != null) {
                // The shimmer stays visible until updateData hides it after its first page or
                // failure.
                view.findViewById<ShimmerFrameLayout>(R.id.all_shimmer_layout).apply {
                    visibility = View.VISIBLE
                    startShimmerAnimation()
                }
                source = savedInst.source
                // Обнуляем перед новой загрузкой
                page = 0
                allMangaAdapter?.let { adapter ->
                    adapter.mangaArray.clear()
                    adapter.notifyDataSetChanged()
                }
                // Отключаем наблюдатель
                allManga?.removeObserver(observer)
                allManga = mangaViewModel.repository.mangaDao.readAllManga(source.url)
                allManga?.observe(viewLifecycleOwner, observer)

                updateData()
            } else {
                // When no choice is saved yet, a default READMANGA choice is stored, and nothing
                // loads on this emission.
                mangaViewModel.addSave(SavedInst(0, RuSources.READMANGA))
            }
        }

        return view
    }

    override fun setTheme(view: View) {
        // Only the count label takes the theme's text colour here.
        view.findViewById<TextView>(R.id.tv_count).setTextColor(themeHelper.colorText)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
