/*
 * Shows a paginated three-column grid of recently updated manga from one chosen source, with a
 * shimmer placeholder grid while a source's first page loads. The observed saved-source record
 * resets the page counter, clears the grid and starts a load. updateData fetches the next page on
 * the IO dispatcher, then appends the results on the main thread. A scroll listener calls
 * updateData when the last item is visible and no load is running; page, isLoading and source are
 * shared by the listener, the observer and these coroutines. getMenu, for the "newManga" type,
 * opens a popup that adds the manga to favourites or opens it in ReaderActivity.
 */
package com.renledor.ui.tabFragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.PopupMenu
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renledor.R
import com.renledor.core.db.model.FavoriteManga
import com.renledor.core.db.model.SavedInst
import com.renledor.core.db.model.Source
import com.renledor.core.db.viewModel.MangaViewModel
import com.renledor.core.network.NetworkHelper
import com.renledor.core.parser.helper.ParserHelper
import com.renledor.core.parser.sites.RuSources
import com.renledor.ui.reader.ReaderActivity
import com.renledor.ui.base.fragment.BaseFragment
import com.renledor.ui.tabFragment.adapter.GridNewAdapter
import com.renledor.ui.tabFragment.adapter.ShimmerAdapter
import com.renledor.utils.ext.deleteDup
import com.renledor.utils.interfaces.AdapterInterface
import com.renledor.widgets.fastScroll.RFastScroller
import kotlinx.android.synthetic.main.tab_update.view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UpdateFragment : BaseFragment(), AdapterInterface {

    private val mangaViewModel by viewModels<MangaViewModel>()
    /**
     * Last page requested. updateData increments it before fetching, so after a reset to 0 the
     * first request is page 1.
     */
    private var page = 0
    /**
     * Set at the start of updateData and cleared when its coroutine ends, whether it succeeds or
     * fails; while it is set, scrolling starts no further load.
     */
    private var isLoading = false
    private var newManager : GridLayoutManager?= null
    private var newMangaAdapter : GridNewAdapter? = null
    private var shimmerAdapter: ShimmerAdapter? = null
    /**
     * Number of placeholder cells handed to the shimmer adapter.
     */
    private val shimmerCount = 12
    /**
     * Source used for fetching, READMANGA until the observer supplies the saved one.
     */
    private var source: Source = RuSources.READMANGA


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view = inflater.inflate(R.layout.tab_update, container, false)

        newManager = GridLayoutManager(requireContext(),3,GridLayoutManager.VERTICAL,false)

        setTheme(view)

        newMangaAdapter = GridNewAdapter(this)
        view.new_manga_grid.adapter = newMangaAdapter
        view.new_manga_grid.layoutManager = newManager
        shimmerAdapter  = ShimmerAdapter()
        view.shimmer_update_list.adapter = shimmerAdapter
        view.shimmer_update_list.layoutManager = GridLayoutManager(requireContext(),3,GridLayoutManager.VERTICAL,false)
        shimmerAdapter?.setData(shimmerCount)

        // Loads the next page once the last item becomes visible
        view.new_manga_grid.addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrolled ( recyclerView: RecyclerView, dx: Int, dy: Int ) {
                if (!isLoading){
                    // Fires when the last item is on screen: with 30 items, position 29 matches 30
                    // - 1. When the grid is empty, both sides are -1, so this also matches.
                    if (newManager?.findLastVisibleItemPosition()  == newManager?.itemCount?.minus(1)){
                        this@UpdateFragment.view?.new_manga_progress?.isVisible = true
                        updateData()
                    }
                }
            }
        })

        RFastScroller(
            view.new_manga_grid,
            ContextCompat.getColor ( requireContext(), R.color.blue ),
            ContextCompat.getColor ( requireContext(), R.color.blue )
        )


        // A non-null record switches the source and restarts from page 1 on an empty grid; a null
        // record causes a default record with READMANGA as its source to be stored instead.
        mangaViewModel.readSave.observe ( viewLifecycleOwner ) {

            if (it != null) {

                view.shimmer_update.apply {
                    visibility = View.VISIBLE
                    startShimmerAnimation()
                }

                // The count label stays blank until the new source's first page arrives.
                view.count_new_manga.text = null

                source = it.source
                page = 0

                newMangaAdapter?.let { adapter ->
                    adapter.mangaArray.clear()
                    adapter.notifyDataSetChanged()
                }
                updateData()
            }
            else {
                mangaViewModel.addSave ( SavedInst ( 0, RuSources.READMANGA ) )
            }
        }

        return view
    }

    private fun updateData() {
        page++
        isLoading = true
        // The source is captured at request time so the result can be checked against the source
        // current when it returns.
        val chosen = source

        lifecycleScope.launch ( Dispatchers.IO ) {
            try {

                // An unknown url yields a null repository and so an empty page. A null url throws,
                // and the catch below handles it. The access token is REMANGA's whatever the
                // source is.
                val update = ParserHelper.getRepository ( source.url )
                    ?.getNewManga ( page, source.url!!, mangaViewModel, NetworkHelper (requireContext()).client, prefHelper.getAccessToken(requireContext(), RuSources.REMANGA.name ) ) ?: listOf()

                withContext(Dispatchers.Main){
                    // A page that comes back after another source was chosen is dropped whole, so
                    // the chosen source's load stays the one running.
                    if (chosen !== source) return@withContext

                    if (update.isNotEmpty()) {
                        newMangaAdapter?.let {
                            // Items are added at the old end. With 30 shown and 20 kept, the size
                            // becomes 50 and the range inserted is 30 to 49.
                            val distinctData = update.deleteDup(it.mangaArray)
                            it.mangaArray.addAll(distinctData)
                            it.notifyItemRangeInserted(it.mangaArray.size - distinctData.size, distinctData.size)
                        }
                    }

                    // Also cleared for an empty page, which leaves page advanced, so the next
                    // scroll-triggered load asks for the page after it.
                    isLoading = false
                    view?.new_manga_progress?.isGone = true
                    view?.shimmer_update?.apply {
                        visibility = View.GONE
                        stopShimmerAnimation()
                    }
                    if (view?.count_new_manga != null)
                        // The layout manager's itemCount reflects the adapter's size after the
                        // insert.
                        view?.count_new_manga?.text = "${ getString(R.string.count_manga) } ${newManager?.itemCount}"
                }

            }
            catch (e: Exception){
                e.printStackTrace()


                // isLoading is cleared on failure as well, otherwise scrolling could never trigger
                // another load; the page steps back, so that load asks for the failed page again.
                withContext(Dispatchers.Main){
                    // This happens only when the source is unchanged, since the observer has
                    // already reset page to 0 for a new source.
                    if (chosen === source) page--
                    isLoading = false
                    view?.new_manga_progress?.isGone = true
                    view?.shimmer_update?.apply {
                        visibility = View.GONE
                        stopShimmerAnimation()
                    }
                }
            }
        }
    }

    override fun getMenu(position: Int, button: ImageButton, type: String?) {
        when (type) {

            "newManga" -> {
                // Returns only when the adapter is null.
                val manga = newMangaAdapter?.mangaArray?.get(position) ?: return
                val menu = PopupMenu ( popupContext, button )
                menu.inflate ( R.menu.popup_menu )
                menu.setOnMenuItemClickListener {

                    when (it.itemId) {

                        R.id.add -> {
                            mangaViewModel.addFavManga (
                                FavoriteManga (
                                    name = manga.name!!,
                                    imgUrl = manga.imgUrl,
                                    urlManga = manga.urlManga,
                                    source = manga.source!!,
                                    press = true,
                                    newChapter = 0,
                                )
                            )
                            Toast.makeText(requireContext(), getString(R.string.toast_add), Toast.LENGTH_SHORT).show()
                            true
                        }

                        R.id.read -> {
                            lifecycleScope.launch ( Dispatchers.IO ) {
                                // This lookup runs before the try, so a failure in it is not
                                // caught here.
                                val readCurrent = mangaViewModel.readCurrent ( manga.name, manga.source )

                                try {

                                    val current = ParserHelper.getCurrentManga ( manga.urlManga, readCurrent, manga.source!!, mangaViewModel, NetworkHelper ( requireContext() ).client, prefHelper.getAccessToken(requireContext(), RuSources.REMANGA.name ) )

                                    withContext(Dispatchers.Main){

                                        if (current != null) {
                                            val intent = Intent( requireContext(), ReaderActivity::class.java )
                                            intent.putExtra ( "fullName", current.fullName )
                                            // Opens at the last chapter index: 40 chapters give
                                            // 39, and an empty list gives -1.
                                            intent.putExtra ( "position", current.chapters.size - 1 )
                                            intent.putExtra ( "name", manga.name )
                                            intent.putExtra ( "imgUrl", manga.imgUrl )
                                            intent.putExtra ( "urlManga", manga.urlManga )
                                            intent.putExtra ( "source", manga.source )
                                            startActivity ( intent )
                                        }
                                    }
                                }
                                catch ( e: Exception ) {
                                    e.printStackTrace()
                                }
                            }
                            // The click is reported as handled at once, before the IO coroutine
                            // finishes.
                            true
                        }

                        else -> false
                    }
                }
                menu.show()
            }
        }
    }


    /**
     * Only the count label takes a colour from the theme helper.
     */
    override fun setTheme(view: View) {
        view.count_new_manga.setTextColor(themeHelper.colorText)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
