/*
 * Shows one manga's details from the extras it was started with, and lets the user read, list,
 * download or favorite it. loadCurrent observes the stored CurrentManga and, unless the manga is
 * downloaded, starts a parser fetch on an IO coroutine, passing the cached value and the view
 * model. A failed fetch sets isException, which opens a dialog with a browser fallback and makes
 * onResume retry. Each emitted manga fills the views, re-wires the buttons through act() and
 * refreshes the adapter's loaded flags through getLoaded. The fields cur, chapter, press and
 * receiver hold the state these callbacks share.
 */
package com.renledor.ui.tabFragment.descActivity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.IBinder
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.viewModels
import androidx.core.graphics.drawable.toDrawable
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.renledor.R
import com.renledor.core.db.model.Chapter
import com.renledor.core.db.model.CurrentManga
import com.renledor.core.db.model.FavoriteManga
import com.renledor.core.db.viewModel.MangaViewModel
import com.renledor.core.network.NetworkHelper
import com.renledor.core.parser.helper.ParserHelper
import com.renledor.core.parser.repositories.ru.GroupleRepository
import com.renledor.core.parser.sites.RuSources
import com.renledor.ui.base.activity.BaseActivity
import com.renledor.ui.browser.BrowserActivity
import com.renledor.ui.reader.ReaderActivity
import com.renledor.ui.tabFragment.adapter.CollectionAdapter
import com.renledor.ui.tabFragment.adapter.DemoChaptersAdapter
import com.renledor.ui.tabFragment.chaptersActivity.ChaptersActivity
import com.renledor.utils.interfaces.CollectionInterface
import com.google.android.material.bottomsheet.BottomSheetDialog

import kotlinx.android.synthetic.main.manga_desc.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Acts as the CollectionInterface: the CollectionAdapter built in the favorite dialog gets this
 * activity, and getCollection finishes adding the favorite.
 */
class MangaDesc : BaseActivity(), CollectionInterface {

    private val mangaViewModel: MangaViewModel by viewModels()

    /**
     * Latest value emitted by readCurrentManga, which may be null. The fetch coroutine passes
     * whatever it holds at that moment.
     */
    private var cur: CurrentManga? = null

    private var collectionDialog: BottomSheetDialog? = null

    /**
     * Mirrors whether the manga is a favorite. A click opens the collection dialog when false and
     * removes the favorite when true.
     */
    private var press: Boolean = false
    private var nameManga: String = ""
    private var urlManga: String = ""
    private var fullName: String = ""
    private var imgUrl: String = ""
    private var source: String = ""
    /**
     * When true, the network fetch is skipped. The flag is also forwarded to the reader, the
     * chapter list and the adapter.
     */
    private var isDownload: Boolean = false

    private var demoChaptersAdapter: DemoChaptersAdapter? = null

    /**
     * Manga whose chapters getLoaded reads. Both the loadCurrent observer and the "done" receiver
     * overwrite it.
     */
    private var chapter: CurrentManga? = null
    private var list: List<Chapter>? = null
    private var receiver: BroadcastReceiver? = null

    /**
     * Set to false before each fetch and to true when a fetch throws. The dialog observer and
     * onResume both read it.
     */
    private var isException: MutableLiveData<Boolean> = MutableLiveData()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.manga_desc)

        //recycler view
        demoChaptersAdapter = DemoChaptersAdapter()
        this.chapters_list.adapter = demoChaptersAdapter
        this.chapters_list.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        this.back_button.setOnClickListener {
            super.finish()
        }

        // Only a true value opens a dialog, and each true emission builds a new one.
        isException.observe(this@MangaDesc, Observer {
        // dialogs
            if (it == true) {
                val bottomSheetDialog =
                    BottomSheetDialog(this@MangaDesc, R.style.BottomSheet)
                bottomSheetDialog.setContentView(R.layout.dialog_exception)
                bottomSheetDialog.setCancelable(true)
                val bottomSheetLayout = bottomSheetDialog.findViewById<LinearLayout>(R.id.dialog_exception)
                bottomSheetLayout!!.backgroundTintList = this.themeHelper.colorDialog
                val header = bottomSheetDialog.findViewById<TextView>(R.id.exception_title)
                header!!.setTextColor(this.themeHelper.colorText)
                val desc = bottomSheetDialog.findViewById<TextView>(R.id.exception_desc)
                desc!!.setTextColor(this.themeHelper.colorText)
                val openBrowser = bottomSheetDialog.findViewById<Button>(R.id.exception_browser)
                openBrowser!!.setOnClickListener {
                    // The ReadManga family's urlManga is a path: its page is the source plus that path.
                    val page = if (ParserHelper.getRepository(source) == GroupleRepository) source + urlManga else urlManga
                    startActivity(BrowserActivity.newIntent(applicationContext, page, null))
                    bottomSheetDialog.cancel()
                }
                bottomSheetDialog.show()
            }
        })

        //take intent
        if (intent.extras != null) {
            // The template turns a missing extra into the text "null", so these fields are never
            // Kotlin null.
            nameManga = "${intent.getStringExtra("nameMain")}"
            urlManga = "${intent.getStringExtra("urlManga")}"
            imgUrl = "${intent.getStringExtra("imgUrl")}"
            source = "${intent.getStringExtra("source")}"
            isDownload = intent.getBooleanExtra("isDownload", false)

            //favButton
            mangaViewModel.readCurrentFavManga(nameManga, source)
                .observe(this@MangaDesc, Observer { isFavorite ->
                    if (isFavorite != null) {
                        // A null emission leaves press and the icon unchanged.
                        press = isFavorite
                        if (press) {
                            manga_favorite.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_fav_full, 0, 0)
                        } else {
                            manga_favorite.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_favorite, 0, 0)
                        }
                    }
                })

            //Glide
            try {
                // A failed image load shows no_image. Exceptions thrown while starting the request
                // are only printed.
                Glide.with(this).load(imgUrl)
                    .centerInside()
                    .error(R.drawable.no_image)
                    .into(findViewById<ImageView>(R.id.image_manga))
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }

            // Without extras, loadCurrent is never called and the progress view stays visible.
            loadCurrent()
        }
    }

    override fun chooseTheme() {
        super.chooseTheme()

        // The safe-call chain gives a null background when the theme color is null.
        grid_activity.background = this.themeHelper.colorBack?.defaultColor?.toDrawable()
        toolbar_grid.background = this.themeHelper.colorBars?.defaultColor?.toDrawable()

        back_button.backgroundTintList = this.themeHelper.colorBars
        back_button.imageTintList = this.themeHelper.colorImageButton

        grid_title.background = this.themeHelper.colorDialog?.defaultColor?.toDrawable()
        grid_desc.background = this.themeHelper.colorDialog?.defaultColor?.toDrawable()
        grid_chap.background = this.themeHelper.colorDialog?.defaultColor?.toDrawable()

        name.setTextColor(this.themeHelper.colorText)
        manga_favorite.setTextColor(this.themeHelper.colorText)
        manga_continue.setTextColor(this.themeHelper.colorText)
        manga_chapters.setTextColor(this.themeHelper.colorText)

        grid_chap_title.setTextColor(this.themeHelper.colorText)
        grid_genre_title.setTextColor(this.themeHelper.colorText)
        grid_desc_title.setTextColor(this.themeHelper.colorText)

        manga_download.backgroundTintList = this.themeHelper.colorDialog
        manga_download.imageTintList = this.themeHelper.colorImageButton

        all_chapters.backgroundTintList = this.themeHelper.colorHistory
    }

    /**
     * Each call attaches a new observer and, unless isDownload, starts a new fetch. Calls from
     * onResume after a failure therefore add observers alongside earlier ones.
     */
    fun loadCurrent() {
        mangaViewModel.readCurrentManga(nameManga, source).observe(this@MangaDesc, Observer { manga ->
            cur = manga
            if (manga != null) {
            //loadingProgressBar
                chapter = manga
                // The content is revealed only once a non-null manga is emitted, so the progress
                // stays visible until the first stored manga exists.
                progress_manga.visibility = View.GONE
                scroll_manga.visibility = View.VISIBLE

            //title
                fullName = manga.fullName

            //madeBy
                val madeBy = manga.author

            //status
                val status = manga.status

            //description
                val description = manga.desc

            //genre
                val genre = manga.genre.joinToString(", ")

            //chapters
                val chapters = manga.chapters

            //openChapter
                act()

            //setAllViews
                name.text = fullName
                manga_author.text = madeBy
                manga_status.text = status
                // For example, 12 chapters show the count_chapters string, a space, then 12.
                manga_chapters.text = "${getString(R.string.count_chapters)} ${chapters.size}"
                manga_desc.text = description
                manga_genre.text = genre

                // The listener is replaced on every emission, so it always sees the current press
                // value.
                manga_favorite.setOnClickListener {
                    // Adding only opens the dialog. The favorite is saved later, in getCollection,
                    // when a collection is picked.
                    if (!press) {
                        collectionDialog = BottomSheetDialog(this@MangaDesc, R.style.BottomSheet)
                        collectionDialog?.setContentView(R.layout.dialog_collection)
                        collectionDialog?.setCancelable(true)

                        val bottomSheetLayout = collectionDialog!!.findViewById<LinearLayout>(R.id.dialog_collection)
                        bottomSheetLayout!!.backgroundTintList = this.themeHelper.colorDialog

                        val header = collectionDialog!!.findViewById<TextView>(R.id.collection_title)
                        header!!.setTextColor(this.themeHelper.colorText)

                        val cancelButton = collectionDialog!!.findViewById<Button>(R.id.collection_cancel)
                        cancelButton!!.backgroundTintList = this.themeHelper.colorDialog

                        val addButton = collectionDialog!!.findViewById<Button>(R.id.collection_add)
                        addButton!!.backgroundTintList = this.themeHelper.colorDialog


                        collectionDialog?.findViewById<Button>(R.id.collection_cancel)?.setOnClickListener {
                            collectionDialog?.cancel()
                        }

                        // Reveals the hidden new-collection row, focuses its field and forces the
                        // soft keyboard open.
                        collectionDialog?.findViewById<Button>(R.id.collection_add)?.setOnClickListener {
                        //show field for a new collection
                            collectionDialog
                                ?.findViewById<LinearLayout>(R.id.collection_new)
                                ?.visibility = View.VISIBLE

                            collectionDialog?.findViewById<EditText>(R.id.collection_name)?.requestFocus()

                            val imm: InputMethodManager = getSystemService(
                                Context.INPUT_METHOD_SERVICE) as InputMethodManager
                            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
                        }

                    //recyclerView
                        val adapter = CollectionAdapter(this@MangaDesc)
                        collectionDialog?.findViewById<RecyclerView>(R.id.collection_list)?.adapter = adapter
                        collectionDialog?.findViewById<RecyclerView>(R.id.collection_list)?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
                        adapter.setData(prefHelper.getCollections(this))

                    //addCollection
                        collectionDialog?.findViewById<Button>(R.id.collection_create)?.setOnClickListener {
                            // Appends the typed title to the stored collections, saves the list
                            // and shows it. Empty or repeated titles are appended unchanged.
                            val list = mutableListOf<String>()
                            val collectionTitle = collectionDialog?.findViewById<EditText>(R.id.collection_name)?.text.toString()

                            list.addAll(prefHelper.getCollections(this))
                            list.add(collectionTitle)

                            prefHelper.setCollections(this, list)

                            adapter.setData(list)
                        }

                        collectionDialog?.show()
                    } else {
                        // The icon and flag change at once, before the view model deletes the
                        // favorite.
                        press = false
                        manga_favorite.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_favorite, 0, 0)
                        mangaViewModel.deleteFavManga(nameManga, source)
                    }
                }

            //read first
                manga_continue.setOnClickListener {
                    // The saved position is read on IO, keyed by fullName rather than nameManga,
                    // and the reader is started back on Main.
                    lifecycleScope.launch(Dispatchers.IO) {
                        val current = mangaViewModel.readCurrentRecent(fullName)
                        withContext(Dispatchers.Main) {
                            val intent = Intent(applicationContext, ReaderActivity::class.java)
                            intent.putExtra("fullName", fullName)
                            intent.putExtra("position", current)
                            intent.putExtra("source", source)
                            intent.putExtra("isDownload", isDownload)
                            intent.putExtra("name", nameManga)
                            intent.putExtra("imgUrl", imgUrl)
                            intent.putExtra("urlManga", urlManga)
                            startActivity(intent, null)
                        }
                    }
                }

            //recycler view after
                demoChaptersAdapter?.setData(
                    manga.chapters,
                    manga.source,
                    isDownload,
                    nameManga,
                    imgUrl,
                    urlManga)

                // Keeps at most five chapters, so 8 chapters give the first 5 and 3 give all 3.
                if (manga.chapters.size > 5) {
                    list = manga.chapters.take(5)
                }else {
                    list = manga.chapters
                }
                getLoaded()

            }
        })

        // Downloaded manga are shown only from stored data.
        if (!isDownload) {
            lifecycleScope.launch(Dispatchers.IO){
                try {
                    // Resetting on Main first means onResume does not retry while this fetch runs.
                    // It also clears the previous failure state.
                    withContext(Dispatchers.Main) {
                        isException.value = false
                    }

                    // The REMANGA access token is passed whatever the source is.
                    ParserHelper.getCurrentManga(
                        urlManga,
                        cur,
                        source,
                        mangaViewModel,
                        NetworkHelper(this@MangaDesc).client,
                        prefHelper.getAccessToken(this@MangaDesc, RuSources.REMANGA.name))
                } catch (e: Exception) {
                    // Any exception ends up here. LiveData.value must be set on the main thread,
                    // hence the switch.
                    withContext(Dispatchers.Main) {
                        isException.value = true
                    }
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Rebuilds the chapter-list intent and the click listeners each time a manga is emitted, then
     * replaces the "done" receiver.
     */
    private fun act() {
        //chapterList
        val intentChapters = Intent(this@MangaDesc, ChaptersActivity::class.java)
        // The intent is built once per call and shared by both chapter buttons.
        intentChapters.putExtra("source", source)
        intentChapters.putExtra("isDownload", isDownload)
        intentChapters.putExtra("name", nameManga)
        intentChapters.putExtra("imgUrl", imgUrl)
        intentChapters.putExtra("urlManga", urlManga)

        manga_chapters.setOnClickListener {
            startActivity(intentChapters)
        }

        all_chapters.setOnClickListener {
            startActivity(intentChapters)
        }

        manga_download.setOnClickListener {
            // Broadcasts an "ACTION_DOWNLOAD" request naming the manga and source. The toast only
            // confirms the request was queued.
            val intent = Intent("ACTION_DOWNLOAD")
            intent.putExtra("manga", nameManga)
            intent.putExtra("source", source)
            sendBroadcast(intent)
            Toast.makeText(this@MangaDesc, getString(R.string.toast_queue), Toast.LENGTH_SHORT).show()
        }

        // only one receiver stays registered when the manga data is updated again
        receiver?.let { unregisterReceiver(it) }
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Every "done" broadcast adds another observer. Each one updates chapter and
                // recomputes the loaded flags.
                mangaViewModel.readCurrentManga(nameManga, source).observe(this@MangaDesc, Observer { manga ->
                    chapter = manga
                    getLoaded()
                })
            }
        }
        val intentFilter = IntentFilter("done")
        // The receiver stays registered until the next act() call or onDestroy.
        registerReceiver(receiver, intentFilter)
    }

    /**
     * Hides the keyboard opened for the name field, marks the manga as a favorite in the given
     * collection, stores it and closes the dialog.
     */
    override fun getCollection(collection: String, write: Boolean) {
    //hideKeyboard
        val imm: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val windowToken: IBinder? = collectionDialog?.findViewById<EditText>(R.id.collection_name)?.windowToken
        imm.hideSoftInputFromWindow(windowToken, 0)

    //setFavorite
        press = true
        manga_favorite.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_fav_full, 0, 0)

        // press is true at this point, so the stored record is marked as a favorite.
        val manga = FavoriteManga(
            0,
            press,
            collection,
            nameManga,
            imgUrl,
            urlManga,
            0,
            source)

        mangaViewModel.addFavManga(manga)

    //dismiss
        collectionDialog?.cancel()
    }

    /**
     * Turns each chapter of chapter into a loaded flag that is true when its path is non-empty.
     * For example, chapters with empty, set and empty paths give false, true, false. A null
     * chapter clears the adapter's flags.
     */
    fun getLoaded() {
    //checkOnEmpty
        val list = mutableListOf<Boolean>()

        chapter?.chapters?.forEach { chapter ->
            if (chapter.path.isNotEmpty()) {
                list.add(true)
            } else list.add(false)
        }

        // The adapter's list is cleared and refilled in place, then the whole list is redrawn.
        demoChaptersAdapter?.loadedList?.clear()
        demoChaptersAdapter?.loadedList?.addAll(list)
        demoChaptersAdapter?.notifyDataSetChanged()
    }

    override fun onResume() {
        super.onResume()
        // Retries after a failed fetch, for example when the user returns from the browser.
        if (isException.value == true) {
            loadCurrent()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only the last receiver is still registered, because act() unregisters earlier ones.
        if (receiver != null) {
            unregisterReceiver(receiver)
        }
    }
}
