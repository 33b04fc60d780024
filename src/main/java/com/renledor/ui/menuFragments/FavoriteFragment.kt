/*
 * Shows the user's favorite manga in a three-column grid, with a horizontal collection filter
 * strip, a search box and an edit mode for selecting and deleting entries in bulk. One shared
 * Observer pushes whichever LiveData list is current (all favorites, one collection, or search
 * results) into the grid adapter and the count label. Every switch detaches that observer from the
 * old LiveData before attaching it to the new one. The saved "collection" preference decides which
 * list is shown on creation, after search text is cleared, and after getCollection.
 * Pull-to-refresh checks each stored favorite for updates on the IO dispatcher, and per-item
 * popups delete an entry or open the reader.
 */
package com.renledor.ui.menuFragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.renledor.R
import com.renledor.core.db.model.FavoriteManga
import com.renledor.core.db.viewModel.MangaViewModel
import com.renledor.core.network.NetworkHelper
import com.renledor.core.parser.helper.ParserHelper
import com.renledor.core.parser.sites.RuSources
import com.renledor.core.theme.ThemeHelper
import com.renledor.ui.base.fragment.BaseFragment
import com.renledor.ui.menuFragments.adapter.CollectionFilterAdapter
import com.renledor.ui.menuFragments.adapter.GridFavAdapter
import com.renledor.ui.menuFragments.adapter.SettingCollectionAdapter
import com.renledor.ui.reader.ReaderActivity
import com.renledor.utils.interfaces.AdapterInterface
import com.renledor.utils.interfaces.CollectionInterface
import com.renledor.widgets.fastScroll.RFastScroller
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomsheet.BottomSheetDialog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Passes itself as the listener to the grid, filter and collection-settings adapters, and supplies
 * the getMenu and getCollection overrides further down.
 */
class FavoriteFragment : BaseFragment(), AdapterInterface, CollectionInterface {
    private val mangaViewModel: MangaViewModel by viewModels()
    private var filterAdapter: CollectionFilterAdapter? = null
    private var favMangaAdapter: GridFavAdapter? = null
    /**
     * Holds the LiveData the observer is attached to right now, so it can be detached before a
     * different query replaces it.
     */
    private var favManga: LiveData<List<FavoriteManga>>? = null
    /**
     * True while the grid is in edit mode. The edit button sets it, and both the back button and
     * the stopEdit menu item clear it.
     */
    private var edit = false
    /**
     * Decides what the next select_all_fav tap does: true selects every item and false clears the
     * selection. It flips after each tap and goes back to true whenever edit mode ends.
     */
    private var first = true
    /**
     * A single instance, so removeObserver can find it again. It reads the view with a null check,
     * so the count label is skipped if the view is gone. With 12 favorites the label reads the
     * count_manga string followed by " 12".
     */
    private val observer = Observer<List<FavoriteManga>> { favorites ->
        favMangaAdapter?.setData(favorites)
        view?.findViewById<TextView>(R.id.count_fav_manga)?.let {
            it.text = getString(R.string.count_manga) + " " + favorites.size
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container.
        val mView = inflater.inflate(R.layout.bottom_favorites, container, false)
        // Colors are applied before any listener can change which views are visible.
        setTheme(mView)

        favMangaAdapter = GridFavAdapter(this)
        mView.findViewById<RecyclerView>(R.id.fav_manga_grid).apply {
            adapter = favMangaAdapter
            // Three columns, scrolling vertically.
            layoutManager = GridLayoutManager(requireContext(), 3, RecyclerView.VERTICAL, false)
        }
        // Attaches the fast-scroll handle to the same grid, with both colors set to blue.
        RFastScroller(
            mView.findViewById(R.id.fav_manga_grid),
            ContextCompat.getColor(requireContext(), R.color.blue),
            ContextCompat.getColor(requireContext(), R.color.blue)
        )
        // The favorites list is read on the IO dispatcher, and the spinner is only touched back on
        // Main.
        mView.findViewById<SwipeRefreshLayout>(R.id.refresh_fav).setOnRefreshListener {
            lifecycleScope.launch(Dispatchers.IO) {
                val favList = mangaViewModel.repository.mangaDao.readFav()
                // With no favorites the loop below never runs, so the spinner has to be stopped
                // here or it would keep spinning.
                if (favList.isEmpty()) {
                    withContext(Dispatchers.Main) {
                        mView.findViewById<SwipeRefreshLayout>(R.id.refresh_fav)
                            .isRefreshing = false
                    }
                }
                // Favorites are checked one at a time. An exception is printed and the loop moves
                // on to the next entry, so one failing source does not stop the rest.
                for (i in favList.indices) {
                    try {
                        val currentManga = mangaViewModel.readCurrent(favList[i].name, favList[i].source)
                        ParserHelper.checkUpdate(
                            favList[i],
                            currentManga,
                            mangaViewModel,
                            NetworkHelper(requireContext()).client,
                            prefHelper.getAccessToken(requireContext(), RuSources.REMANGA.name)
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // The spinner stops after the last index. With 5 favorites that is i == 4.
                    // This check sits outside the try, so it still runs if the last check throws.
                    if (i == favList.size - 1) {
                        withContext(Dispatchers.Main) {
                            mView.findViewById<SwipeRefreshLayout>(R.id.refresh_fav)
                                .isRefreshing = false
                        }
                    }
                }
            }
        }


        // The fallback applies when no collection has been saved yet. The value read here is
        // compared with getDefCollection() below.
        val selectedItem = PreferenceManager.getDefaultSharedPreferences(requireContext())
            .getString("collection", getDefCollection())
        // The filter strip calls back into getCollection through the CollectionInterface this
        // fragment implements.
        filterAdapter = CollectionFilterAdapter(this)
        mView.findViewById<RecyclerView>(R.id.collection_filter).apply {
            adapter = filterAdapter
            layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        }
        filterAdapter?.setData(prefHelper.getCollections(requireContext()), selectedItem!!)
        // Scrolls the strip to the position of the saved selection in the adapter's collections
        // list.
        mView.findViewById<RecyclerView>(R.id.collection_filter)
            .scrollToPosition(filterAdapter?.collections?.indexOf(selectedItem)!!)

        // The default "all" name uses the view model's readFavManga, and any other name queries
        // the DAO by collection. On the first creation favManga is still null, so removeObserver
        // does nothing.
        if (selectedItem == getDefCollection()) {
            favManga?.removeObserver(observer)
            favManga = mangaViewModel.readFavManga
            // Observing with viewLifecycleOwner ends the observation when this view is destroyed.
            favManga?.observe(viewLifecycleOwner, observer)
        } else {
            favManga?.removeObserver(observer)
            favManga = mangaViewModel.repository.mangaDao.readFavMangaByCollection(selectedItem!!)
            favManga?.observe(viewLifecycleOwner, observer)
        }


        // Enters search mode: hides the header, the search button and the edit button, then shows
        // the text box and the back button.
        mView.findViewById<ImageButton>(R.id.search_btn_fav).setOnClickListener {
            mView.findViewById<TextView>(R.id.fav_head).isVisible = false
            mView.findViewById<ImageButton>(R.id.search_btn_fav).isVisible = false
            mView.findViewById<ImageButton>(R.id.edit_btn_fav).isVisible = false
            mView.findViewById<EditText>(R.id.search_fav).isVisible = true
            mView.findViewById<ImageButton>(R.id.back_search_fav).isVisible = true

            mView?.findViewById<EditText>(R.id.search_fav)?.requestFocus()

            val imm =
                requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Forces the soft keyboard open for the field that just took focus.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
        }
        // One back button serves both edit mode and search mode, and the edit flag picks which one
        // to leave.
        mView.findViewById<ImageButton>(R.id.back_search_fav).setOnClickListener {
            // Leaving edit mode also resets first, so the next select-all selects. It hides the
            // popup and clear buttons that edit mode or search may have shown.
            if (edit) {
                edit = false
                first = true
                favMangaAdapter?.setEdit(edit)
                mView.findViewById<TextView>(R.id.fav_head).isVisible = true
                mView.findViewById<ImageButton>(R.id.edit_btn_fav).isVisible = true
                mView.findViewById<EditText>(R.id.search_fav).isVisible = false
                mView.findViewById<ImageButton>(R.id.search_btn_fav).isVisible = true
                mView.findViewById<ImageButton>(R.id.back_search_fav).isVisible = false
                mView.findViewById<ImageButton>(R.id.popup_fav).isVisible = false
                mView.findViewById<ImageButton>(R.id.clear_btn_fav).isVisible = false
                // Clearing non-blank text fires afterTextChanged, which hides the clear button and
                // reloads the saved collection's list. Blank text is left alone.
                if (mView.findViewById<EditText>(R.id.search_fav).text.isNotBlank()) {
                    mView.findViewById<EditText>(R.id.search_fav).text = Editable.Factory.getInstance().newEditable("")
                }
            } else {
                // Leaving search mode: closes the keyboard, then puts the header and buttons back.
                hideKeyboard()
                mView.findViewById<ImageButton>(R.id.search_btn_fav).isVisible = true
                mView.findViewById<ImageButton>(R.id.edit_btn_fav).isVisible = true
                mView.findViewById<TextView>(R.id.fav_head).isVisible = true
                mView.findViewById<EditText>(R.id.search_fav).isVisible = false
                mView.findViewById<ImageButton>(R.id.back_search_fav).isVisible = false
                mView.findViewById<ImageButton>(R.id.clear_btn_fav).isVisible = false
                if (mView.findViewById<EditText>(R.id.search_fav).text.isNotBlank()) {
                    mView.findViewById<EditText>(R.id.search_fav).text = Editable.Factory.getInstance().newEditable("")
                }
            }
        }
        // Setting empty text triggers the watcher's blank branch, which restores the collection
        // list.
        mView.findViewById<ImageButton>(R.id.clear_btn_fav).setOnClickListener {
            mView.findViewById<EditText>(R.id.search_fav).text = Editable.Factory.getInstance().newEditable("")
        }
        // Non-blank text shows search results. Blank text goes back to the chosen collection's
        // list, and the count label follows whichever list is shown.
        mView.findViewById<EditText>(R.id.search_fav).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            // Runs after every edit, so each keystroke swaps the observed query. Typing "one"
            // queries "o", then "on", then "one".
            override fun afterTextChanged(text: Editable?) {
                // The previous list is let go, so only the current text's list feeds the grid.
                favManga?.removeObserver(observer)
                if (text.toString().isNotBlank()) {
                    mView.findViewById<ImageButton>(R.id.clear_btn_fav).isVisible = true
                    val search = text.toString()
                    // The raw text, untrimmed, goes straight to the DAO's searchFav.
                    favManga = mangaViewModel.repository.mangaDao.searchFav(search)
                } else {
                    mView.findViewById<ImageButton>(R.id.clear_btn_fav).isVisible = false
                    // The preference is read fresh instead of reusing the earlier selectedItem, so
                    // a choice made later through getCollection is honored.
                    val selected = PreferenceManager.getDefaultSharedPreferences(requireContext())
                        .getString("collection", getDefCollection())!!
                    favManga = if (selected == getDefCollection()) mangaViewModel.readFavManga
                        else mangaViewModel.repository.mangaDao.readFavMangaByCollection(selected)
                }
                // Reattached on both branches, so the grid always follows the newest query.
                favManga?.observe(viewLifecycleOwner, observer)
            }
        })

        // Switches the adapter into edit mode, swaps the header and edit button for the popup and
        // back buttons, and leaves the search button showing.
        mView.findViewById<ImageButton>(R.id.edit_btn_fav).setOnClickListener {
            edit = true
            favMangaAdapter?.setEdit(edit)
            mView.findViewById<TextView>(R.id.fav_head).isVisible = false
            mView.findViewById<ImageButton>(R.id.edit_btn_fav).isVisible = false
            mView.findViewById<ImageButton>(R.id.popup_fav).isVisible = true
            mView.findViewById<ImageButton>(R.id.back_search_fav).isVisible = true
        }

        mView.findViewById<ImageButton>(R.id.popup_fav).setOnClickListener {
            // Built each time the button is tapped, anchored to the popup button itself.
            val popupMenu = PopupMenu(popupContext, mView.findViewById<ImageButton>(R.id.popup_fav))
            popupMenu.inflate(R.menu.popup_menu_edit_fav)
            popupMenu.setOnMenuItemClickListener {
                when (it?.itemId) {
                    // Each name in the adapter's chosenArray is passed alone to deleteFavManga.
                    // The single-item delete in getMenu also passes the source.
                    R.id.delete_all -> {
                        favMangaAdapter?.let {
                            for (i in it.chosenArray.indices) {
                                mangaViewModel.deleteFavManga(it.chosenArray[i])
                            }
                        }
                        return@setOnMenuItemClickListener true
                    }
                    // Ends edit mode the same way the back button does, then opens the
                    // collection-settings bottom sheet.
                    R.id.stopEdit -> {
                        edit = false
                        first = true
                        favMangaAdapter?.setEdit(edit)
                        mView?.findViewById<TextView>(R.id.fav_head)?.isVisible = true
                        mView?.findViewById<ImageButton>(R.id.edit_btn_fav)?.isVisible = true
                        mView?.findViewById<EditText>(R.id.search_fav)?.isVisible = false
                        mView?.findViewById<ImageButton>(R.id.search_btn_fav)?.isVisible =
                            true
                        mView?.findViewById<ImageButton>(R.id.back_search_fav)?.isVisible = false
                        mView?.findViewById<ImageButton>(R.id.popup_fav)?.isVisible =
                            false
                        if (mView?.findViewById<EditText>(R.id.search_fav)?.text?.isNotBlank() == true) {
                            mView?.findViewById<EditText>(R.id.search_fav)?.text = Editable.Factory.getInstance().newEditable("")
                        }
                        // The sheet lists the stored collections and lets a new one be added.
                        val bottomSheetDialog =
                            BottomSheetDialog(requireContext(), R.style.BottomSheet)
                        bottomSheetDialog.setContentView(R.layout.dialog_setting_collections)
                        bottomSheetDialog.setCancelable(true)
                        // The !! calls require dialog_setting_collections to contain each of these
                        // views.
                        bottomSheetDialog.findViewById<LinearLayout>(R.id.dialog_set_collection)!!.backgroundTintList =
                            ThemeHelper.colorDialog
                        bottomSheetDialog.findViewById<TextView>(R.id.collectionsSettingTitle)!!
                            .setTextColor(
                                ThemeHelper.colorText
                            )
                        bottomSheetDialog.findViewById<Button>(R.id.collection_set_cancel)!!
                            .backgroundTintList = ThemeHelper.colorDialog
                        bottomSheetDialog.findViewById<Button>(R.id.collection_set_cancel)!!
                            .setOnClickListener {
                                bottomSheetDialog.cancel()
                            }
                        // The settings list receives this fragment as its CollectionInterface.
                        val collectionsAdapter = SettingCollectionAdapter(this)
                        bottomSheetDialog.findViewById<RecyclerView>(R.id.collection_set_list)!!
                            .apply {
                                adapter = collectionsAdapter
                                layoutManager = LinearLayoutManager(
                                    requireContext(),
                                    RecyclerView.VERTICAL,
                                    false
                                )
                            }
                        // Fills the list with the stored collections before the sheet is shown.
                        val collections = prefHelper.getCollections(requireContext())
                        collectionsAdapter.collections.clear()
                        collectionsAdapter.collections.addAll(collections)
                        collectionsAdapter.notifyDataSetChanged()
                        bottomSheetDialog.findViewById<Button>(R.id.collectionsAdd)!!
                            .setOnClickListener {
                                // A typed name that is neither blank nor stored yet is appended
                                // as entered to the stored list. The filter strip is rebuilt from
                                // that list while keeping the saved selection.
                                val name = bottomSheetDialog.findViewById<EditText>(R.id.collection_set_name)!!.text.toString()
                                if (name.isBlank() || name in prefHelper.getCollections(requireContext())) return@setOnClickListener
                                val list = ArrayList<String>().apply {
                                    addAll(prefHelper.getCollections(requireContext()))
                                    add(name)
                                }
                                prefHelper.setCollections(requireContext(), list)
                                collectionsAdapter.collections.clear()
                                collectionsAdapter.collections.addAll(list)
                                collectionsAdapter.notifyDataSetChanged()

                                filterAdapter?.setData(
                                    list,
                                    PreferenceManager.getDefaultSharedPreferences(requireContext())
                                        .getString("collection", getDefCollection())!!
                                )
                            }
                        // Shown only after its views are themed and wired.
                        bottomSheetDialog.show()
                        return@setOnMenuItemClickListener true
                    }

                    // Example with 3 items: when first is true, editArray becomes [true, true,
                    // true] and chosenArray gets the three names. On the next tap editArray
                    // becomes [false, false, false] and chosenArray is left empty.
                    R.id.select_all_fav -> {
                        favMangaAdapter?.let {
                            if (first) {
                                it.editArray.clear()
                                it.chosenArray.clear()
                                for (i in it.mangaArray.indices) {
                                    it.editArray.add(true)
                                    it.chosenArray.add(it.mangaArray[i].name)
                                }
                            } else {
                                it.editArray.clear()
                                it.chosenArray.clear()
                                for (i in it.mangaArray.indices) {
                                    it.editArray.add(false)
                                }
                            }
                            // Redraws every cell so the new selection flags show.
                            it.notifyDataSetChanged()
                        }
                        // Flipped after the adapter is updated, so taps alternate between select
                        // and clear.
                        first = !first
                        return@setOnMenuItemClickListener true
                    }
                    else -> {
                        // Other items are reported as not handled.
                        return@setOnMenuItemClickListener false
                    }
                }
            }
            popupMenu.show()
        }

        return mView
    }

    /**
     * Closes the keyboard when the fragment pauses, so it does not stay open over another screen.
     */
    override fun onPause() {
        super.onPause()
        hideKeyboard()
    }

    /**
     * Uses the search field's window token, because that field is the one search mode focuses.
     */
    private fun hideKeyboard() {
        val imm =
            requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view?.findViewById<EditText>(R.id.search_fav)?.windowToken, 0)
    }

    /**
     * Applies ThemeHelper colors to the app bar, the three text views and the five image buttons.
     * onCreateView calls it right after inflating.
     */
    override fun setTheme(mView: View) {
        mView.findViewById<AppBarLayout>(R.id.appbarFavorites).backgroundTintList =
            ThemeHelper.colorBars
        mView.findViewById<TextView>(R.id.count_fav_manga).setTextColor(ThemeHelper.colorText)
        mView.findViewById<TextView>(R.id.fav_head).setTextColor(ThemeHelper.colorText)
        mView.findViewById<EditText>(R.id.search_fav).setTextColor(ThemeHelper.colorText)
        mView.findViewById<ImageButton>(R.id.search_btn_fav).apply {
            backgroundTintList = ThemeHelper.colorBars
            imageTintList = ThemeHelper.colorImageButton
        }
        mView.findViewById<ImageButton>(R.id.edit_btn_fav).apply {
            backgroundTintList = ThemeHelper.colorBars
            imageTintList = ThemeHelper.colorImageButton
        }
        mView.findViewById<ImageButton>(R.id.clear_btn_fav).apply {
            backgroundTintList = ThemeHelper.colorBars
            imageTintList = ThemeHelper.colorImageButton
        }
        mView.findViewById<ImageButton>(R.id.popup_fav).apply {
            backgroundTintList = ThemeHelper.colorBars
            imageTintList = ThemeHelper.colorImageButton
        }
        mView.findViewById<ImageButton>(R.id.back_search_fav).apply {
            backgroundTintList = ThemeHelper.colorBars
            imageTintList = ThemeHelper.colorImageButton
        }
    }

    /**
     * Redraws the grid whenever the fragment returns to the foreground.
     */
    override fun onResume() {
        super.onResume()
        favMangaAdapter?.notifyDataSetChanged()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Only the "favorite" source is handled. pos indexes the adapter's mangaArray, and the popup
     * acts on that entry.
     */
    override fun getMenu(pos: Int, v: ImageButton, source: String?) {
        if (source == "favorite") {
            val currentManga = favMangaAdapter?.mangaArray?.get(pos)
            currentManga?.also {
                val popupMenu = PopupMenu(popupContext, v)
                popupMenu.inflate(R.menu.popup_fav_menu)
                popupMenu.setOnMenuItemClickListener {
                    when (it.itemId) {
                        R.id.delete -> {
                            // Deletes this entry only: its name in its source.
                            mangaViewModel.deleteFavManga(currentManga.name, currentManga.source)
                            Toast.makeText(
                                requireContext(),
                                getString(R.string.toast_delete),
                                Toast.LENGTH_SHORT
                            ).show()
                            true
                        }
                        // Reads the stored record on the IO dispatcher and fetches current info
                        // through ParserHelper.getCurrentManga. It then starts ReaderActivity on
                        // Main.
                        R.id.to_last -> {
                            lifecycleScope.launch(Dispatchers.IO) {
                                val manga = mangaViewModel.readCurrent(
                                    currentManga.name,
                                    currentManga.source
                                )
                                try {
                                    val currentInfoManga = ParserHelper.getCurrentManga(
                                        currentManga.urlManga,
                                        manga,
                                        currentManga.source,
                                        mangaViewModel,
                                        NetworkHelper(requireContext()).client,
                                        prefHelper.getAccessToken(requireContext(), RuSources.REMANGA.name)
                                    )
                                    withContext(Dispatchers.Main) {
                                        // A null result from getCurrentManga starts nothing.
                                        currentInfoManga?.also {
                                            val fullname = it.fullName
                                            val chapters = it.chapters
                                            val intent = Intent(
                                                requireContext(),
                                                ReaderActivity::class.java
                                            ).apply {
                                                putExtra("fullName", fullname)
                                                // The last index of the chapters list. With 20
                                                // chapters, position is 19.
                                                putExtra("position", chapters.size - 1)
                                                putExtra("source", currentManga.source)
                                                putExtra("name", currentManga.name)
                                                putExtra("imgUrl", currentManga.imgUrl)
                                                putExtra("urlManga", currentManga.urlManga)
                                            }
                                            startActivity(intent)
                                        }
                                    }
                                } catch (e: Exception) {
                                    // Failures are printed only. The user gets no message and no
                                    // reader opens.
                                    e.printStackTrace()
                                }
                            }
                            true
                        }
                        else -> {
                            false
                        }
                    }
                }
                popupMenu.show()
            }
        }
    }

    /**
     * With write set, selectedItem is ignored: the selection goes back to the default collection
     * and the strip is rebuilt from the stored list. Otherwise the strip just marks selectedItem
     * as chosen. Either way, the choice is saved and the grid switches lists.
     */
    override fun getCollection(selectedItem: String, write: Boolean) {
        val collection = if (write) getDefCollection() else selectedItem
        if (write) {
            filterAdapter?.setData(prefHelper.getCollections(requireContext()), collection)
        } else {
            filterAdapter?.let {
                it.chosen = collection
                it.notifyDataSetChanged()
            }
        }
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(requireContext())
        val editor = sharedPref.edit()
        editor.putString("collection", collection)
        // apply updates the in-memory preferences at once, so later reads, such as the search
        // watcher's, see the new value.
        editor.apply()

        // The same default-versus-named switch as in onCreateView.
        if (collection == getDefCollection()) {
            favManga?.removeObserver(observer)
            favManga = mangaViewModel.readFavManga
            favManga?.observe(viewLifecycleOwner, observer)
        } else {
            favManga?.removeObserver(observer)
            favManga = mangaViewModel.repository.mangaDao.readFavMangaByCollection(collection)
            favManga?.observe(viewLifecycleOwner, observer)
        }
    }

    /**
     * The all-favorites name comes from string resources. It is both the preference default and
     * the value that selects readFavManga.
     */
    private fun getDefCollection(): String {
        return getString(R.string.collection_all)
    }
}
