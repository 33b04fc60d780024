/*
 * Shows the description screen for one manga and keeps it in step with the stored record. onCreate
 * reads the name, url, image, source and download flag from the launching intent, watches the
 * stored favorite flag, and calls loadCurrent. loadCurrent observes the stored CurrentManga and
 * fills the views on each emission. At the same time it starts a background
 * ParserHelper.getCurrentManga call with the view model and an HTTP client; if that throws,
 * isException becomes true and a bottom sheet offers the browser instead. The favorite button
 * either opens a collection picker, whose choice comes back through getCollection, or removes the
 * favorite. A download is requested by broadcast, and a "done" broadcast refreshes the downloaded
 * marks.
 */
package com.renledor.ui.tabFragment.descActivity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.MutableLiveData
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
import com.renledor.core.theme.ThemeHelper
import com.renledor.ui.base.activity.BaseActivity
import com.renledor.ui.browser.BrowserActivity
import com.renledor.ui.reader.ReaderActivity
import com.renledor.ui.tabFragment.adapter.CollectionAdapter
import com.renledor.ui.tabFragment.adapter.DemoChaptersAdapter
import com.renledor.ui.tabFragment.chaptersActivity.ChaptersActivity
import com.renledor.utils.interfaces.CollectionInterface
import com.google.android.material.bottomsheet.BottomSheetDialog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Passes itself to CollectionAdapter as the CollectionInterface, so a chosen collection comes back
 * through getCollection.
 */
class AllMangaDesc : BaseActivity(), CollectionInterface {

    /**
     * Runs the base theming and then tints this layout's bars, cards, texts and buttons from
     * ThemeHelper. Each background is a ColorDrawable built from a color list's defaultColor, so a
     * null list in ThemeHelper sets a null background.
     */
    override fun chooseTheme() {
        super.chooseTheme()
        findViewById<Toolbar>(R.id.toolbar_all).background =
            ThemeHelper.colorBars?.defaultColor?.let { ColorDrawable(it) }
        findViewById<ImageButton>(R.id.desc_back).backgroundTintList = ThemeHelper.colorBars
        findViewById<ImageButton>(R.id.desc_back).imageTintList = ThemeHelper.colorImageButton
        findViewById<LinearLayout>(R.id.all_manga).background =
            ThemeHelper.colorBack?.defaultColor?.let { ColorDrawable(it) }
        findViewById<LinearLayout>(R.id.all_title).background =
            ThemeHelper.colorDialog?.defaultColor?.let { ColorDrawable(it) }
        findViewById<LinearLayout>(R.id.all_desc).background =
            ThemeHelper.colorDialog?.defaultColor?.let { ColorDrawable(it) }
        findViewById<LinearLayout>(R.id.all_chap).background =
            ThemeHelper.colorDialog?.defaultColor?.let { ColorDrawable(it) }
        findViewById<TextView>(R.id.name_all).setTextColor(ThemeHelper.colorText)
        findViewById<Button>(R.id.desc_read).setTextColor(ThemeHelper.colorText)
        findViewById<Button>(R.id.all_manga_chapters).setTextColor(ThemeHelper.colorText)
        findViewById<Button>(R.id.desc_favorite).setTextColor(ThemeHelper.colorText)
        findViewById<TextView>(R.id.genres_name).setTextColor(ThemeHelper.colorText)
        findViewById<TextView>(R.id.author_name).setTextColor(ThemeHelper.colorText)
        findViewById<TextView>(R.id.desc_about_name).setTextColor(ThemeHelper.colorText)
        findViewById<ImageButton>(R.id.desc_download).backgroundTintList =
            ThemeHelper.colorDialog
        findViewById<ImageButton>(R.id.desc_download).imageTintList =
            ThemeHelper.colorImageButton
        findViewById<Button>(R.id.all_chapters_all_manga).backgroundTintList = ThemeHelper.colorHistory
    }

    /**
     * Scoped to this activity by viewModels(), so the same instance serves the observers, the
     * click handlers and the background parse.
     */
    val mangaViewModel: MangaViewModel by viewModels()
    var demoChaptersAdapter: DemoChaptersAdapter? = null

    /**
     * The fields below are filled from intent extras in onCreate. A missing string extra becomes
     * the text "null" through toString(), not an empty string.
     */
    var nameManga: String = ""
    var fullName: String = ""
    var urlManga: String = ""
    var imgUrl: String = ""
    var source: String = ""
    var isDownload: Boolean = false
    /**
     * cur is the latest value from the record observer, null included, and is handed to the
     * parser. chapter keeps the last non-null record and is also replaced when the "done" receiver
     * fires; getLoaded reads it.
     */
    var cur: CurrentManga? = null
    var chapter: CurrentManga? = null

    /**
     * Set to false at the start of each parse and to true when the parse throws. The observer
     * shows the error sheet only on true, and onResume retries only on true.
     */
    val isException = MutableLiveData<Boolean>()

    var receiver: BroadcastReceiver? = null
    /**
     * Mirrors whether this manga is a favorite. It is set by the stored-flag observer, by
     * getCollection, and by the unfavorite branch, and it picks which branch the favorite button
     * takes.
     */
    var press: Boolean = false
    /**
     * Holds at most the first five chapters: 12 chapters give 5, and 3 give all 3.
     */
    var list: List<Chapter>? = null
    /**
     * Kept in a field so getCollection can take the keyboard off the name field and close the
     * picker after a choice.
     */
    var collectionDialog: BottomSheetDialog? = null

    /**
     * Handles a collection choice. It hides the keyboard using the name field's window token,
     * shows the filled heart, stores a FavoriteManga built from the current fields under that
     * collection, and closes the picker.
     */
    override fun getCollection(collection: String, write: Boolean) {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(collectionDialog?.findViewById<EditText>(R.id.collection_name)?.windowToken, 0)

        // Set before the FavoriteManga is built so that the stored flag is true.
        press = true
        findViewById<Button>(R.id.desc_favorite)
            .setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_fav_full, 0, 0)
        val fav = FavoriteManga(
            0,
            press,
            collection,
            nameManga,
            imgUrl,
            urlManga,
            0,
            source
        )
        mangaViewModel.addFavManga(fav)
        collectionDialog?.cancel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.all_manga_desc)
        // Created before loadCurrent runs, so that setData and getLoaded always find an adapter.
        demoChaptersAdapter = DemoChaptersAdapter()
        findViewById<RecyclerView>(R.id.all_chapters_list).apply {
            adapter = demoChaptersAdapter
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        }

        findViewById<ImageButton>(R.id.desc_back).setOnClickListener {
            finish()
        }

        // Registered before any parse starts, so the true value set on failure opens the sheet. A
        // false value does nothing.
        isException.observe(this@AllMangaDesc) {
            if (it) {
                val dialogException = BottomSheetDialog(this, R.style.BottomSheet)
                dialogException.setContentView(R.layout.dialog_exception)
                dialogException.setCancelable(true)

                dialogException.findViewById<LinearLayout>(R.id.dialog_exception)!!
                    .backgroundTintList = ThemeHelper.colorDialog
                dialogException.findViewById<TextView>(R.id.exception_title)!!
                    .setTextColor(ThemeHelper.colorText)
                dialogException.findViewById<TextView>(R.id.exception_desc)!!
                    .setTextColor(ThemeHelper.colorText)

                // Any dialog views missing from dialog_exception would throw on the !! above
                // before this button is wired.
                dialogException.findViewById<Button>(R.id.exception_browser)!!.setOnClickListener {
                    // This lets the user open the manga page in the in-app browser when parsing
                    // failed.
                    // The ReadManga family's urlManga is a path: its page is the source plus that path.
                    val page = if (ParserHelper.getRepository(source) == GroupleRepository) source + urlManga else urlManga
                    startActivity(BrowserActivity.newIntent(applicationContext, page, null))
                    dialogException.cancel()
                }
                dialogException.show()
            }
        }

        // Without extras no field is read and loadCurrent never runs.
        if (intent.extras != null) {
            nameManga = intent.getStringExtra("nameMain").toString()
            urlManga = intent.getStringExtra("urlManga").toString()
            imgUrl = intent.getStringExtra("imgUrl").toString()
            source = intent.getStringExtra("source").toString()
            isDownload = intent.getBooleanExtra("isDownload", false)

            // A null emission, meaning no stored flag, leaves press and the icon as they are.
            // Otherwise the icon follows the flag.
            mangaViewModel.repository.mangaDao.readCurrentFavManga(nameManga, source).observe(this) {
                if (it != null) {
                    press = it
                    if (press)
                        findViewById<Button>(R.id.desc_favorite)
                            .setCompoundDrawablesWithIntrinsicBounds(
                                0,
                                R.drawable.ic_fav_full,
                                0,
                                0
                            )
                    else
                        findViewById<Button>(R.id.desc_favorite)
                            .setCompoundDrawablesWithIntrinsicBounds(
                                0,
                                R.drawable.ic_favorite,
                                0,
                                0
                            )
                }
            }

            // A failed image load shows no_image through Glide. An exception thrown while setting
            // up the request is only printed.
            try {
                Glide.with(this).load(imgUrl).centerInside().error(R.drawable.no_image)
                    .into(findViewById<ImageView>(R.id.desc_img))
            } catch (e: Exception) {
                e.printStackTrace()
            }

            loadCurrent()
        }
    }

    // Marks for each chapter whether it has already been downloaded.
    fun getLoaded() {
        val loadedList = mutableListOf<Boolean>()
        // A chapter counts as downloaded when its path is non-empty. The marks line up by index
        // with chapter.chapters, so paths ["", "/a"] give [false, true]. A null chapter clears the
        // marks.
        chapter?.chapters?.forEach { loadedList.add(it.path.isNotEmpty()) }

        demoChaptersAdapter?.let {
            it.loadedList.clear()
            it.loadedList.addAll(loadedList)
            it.notifyDataSetChanged()
        }
    }

    /**
     * Observes the stored record and also starts a parse straight away. Each call adds another
     * observer, and onResume can call it again.
     */
    fun loadCurrent() {
        mangaViewModel.readCurrentManga(nameManga, source).observe(this){
            cur = it
            // A null record leaves the progress bar showing and the content hidden until a parse
            // stores one.
            if (it != null) {
                chapter = it
                findViewById<ProgressBar>(R.id.progress_all_manga).visibility = View.GONE
                findViewById<NestedScrollView>(R.id.scroll_all_manga).visibility = View.VISIBLE

                fullName = it.fullName
                val author = it.author
                val status = it.status
                val desc = it.desc
                // Genres are shown comma-separated: ["Action", "Drama"] becomes "Action, Drama".
                val genre = it.genre.joinToString(", ")
                val chapters = it.chapters

                findViewById<TextView>(R.id.name_all).text = fullName
                findViewById<TextView>(R.id.all_manga_author).text = author
                findViewById<TextView>(R.id.all_manga_status).text = status
                // The label is the count_chapters string, a space and the total: 42 chapters give
                // "<label> 42".
                findViewById<Button>(R.id.all_manga_chapters).text =
                    this.getString(R.string.count_chapters) + " " + chapters.size
                findViewById<TextView>(R.id.all_manga_desc).text = desc
                findViewById<TextView>(R.id.all_manga_genre).text = genre

                // The listeners below are set again on every emission, replacing the earlier ones.
                // Their handlers read the activity's fields when clicked.
                findViewById<Button>(R.id.desc_favorite).setOnClickListener { _ ->
                    if (!press) {
                        val bottomSheetDialog =
                            BottomSheetDialog(this, R.style.BottomSheet)
                        bottomSheetDialog.setContentView(R.layout.dialog_collection)
                        bottomSheetDialog.setCancelable(true)
                        collectionDialog = bottomSheetDialog

                        bottomSheetDialog.findViewById<LinearLayout>(R.id.dialog_collection)!!
                            .backgroundTintList = ThemeHelper.colorDialog
                        bottomSheetDialog.findViewById<TextView>(R.id.collection_title)!!
                            .setTextColor(ThemeHelper.colorText)
                        bottomSheetDialog.findViewById<Button>(R.id.collection_add)!!
                            .backgroundTintList = ThemeHelper.colorDialog
                        bottomSheetDialog.findViewById<Button>(R.id.collection_cancel)!!
                            .backgroundTintList = ThemeHelper.colorDialog

                        collectionDialog?.findViewById<Button>(R.id.collection_cancel)?.setOnClickListener {
                            collectionDialog?.cancel()
                        }
                        // The add button only reveals the new-collection row and forces the
                        // keyboard up. Creating the collection happens in collection_create.
                        collectionDialog?.findViewById<Button>(R.id.collection_add)?.setOnClickListener {
                            collectionDialog?.findViewById<LinearLayout>(R.id.collection_new)
                                ?.visibility = View.VISIBLE
                            collectionDialog?.findViewById<EditText>(R.id.collection_name)?.requestFocus()
                            val imm =
                                getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
                        }
                        val collectionAdapter = CollectionAdapter(this)
                        collectionDialog?.findViewById<RecyclerView>(R.id.collection_list)
                            ?.adapter = collectionAdapter
                        collectionDialog?.findViewById<RecyclerView>(R.id.collection_list)
                            ?.layoutManager =
                            LinearLayoutManager(
                                applicationContext,
                                RecyclerView.VERTICAL,
                                false
                            )
                        // The picker lists the collections saved through prefHelper.
                        collectionAdapter.setData(prefHelper.getCollections(this))

                        // Appends the typed name to the saved list, writes it back and refreshes
                        // the picker. Empty or repeated names are appended as they are, and a
                        // missing field turns into the text "null".
                        collectionDialog?.findViewById<Button>(R.id.collection_create)?.setOnClickListener {
                            val new = collectionDialog?.findViewById<EditText>(R.id.collection_name)?.text.toString()
                            val old: MutableList<String> = java.util.ArrayList()
                            old.addAll(prefHelper.getCollections(this))
                            old.add(new)
                            prefHelper.setCollections(this, old)
                            collectionAdapter.setData(old)
                        }
                        collectionDialog?.show()
                    } else {
                        press = false
                        findViewById<Button>(R.id.desc_favorite)
                            .setCompoundDrawablesWithIntrinsicBounds(
                                0,
                                R.drawable.ic_favorite,
                                0,
                                0
                            )
                        // Removes the favorite row matching this name and source. The icon and
                        // press are updated first, without waiting for the delete.
                        mangaViewModel.deleteFavManga(nameManga, source)
                    }
                }
                findViewById<Button>(R.id.desc_read).setOnClickListener {
                    // The recent-position lookup runs on IO because it is a direct DAO call. The
                    // switch to Main is needed to start the reader with that position.
                    lifecycleScope.launch(Dispatchers.IO){
                        val pos = mangaViewModel.repository.mangaDao.readCurrentRecent(fullName)
                        withContext(Dispatchers.Main) {
                            val intent = Intent(applicationContext, ReaderActivity::class.java)
                            intent.apply {
                                putExtra("fullName", fullName)
                                putExtra("position", pos)
                                putExtra("source", source)
                                putExtra("isDownload", isDownload)
                                putExtra("name", nameManga)
                                putExtra("imgUrl", imgUrl)
                                putExtra("urlManga", urlManga)
                            }
                            startActivity(intent)
                        }
                    }
                }

                // The adapter receives the full chapter list. getLoaded then rebuilds the
                // downloaded marks from the same record, keeping them aligned by index.
                demoChaptersAdapter?.setData(
                    it.chapters,
                    it.source,
                    isDownload,
                    nameManga,
                    imgUrl,
                    urlManga
                )
                list = if (it.chapters.size > 5) it.chapters.take(5) else it.chapters
                getLoaded()

                // One intent is built per emission and shared by both chapter buttons.
                val chap = Intent(this, ChaptersActivity::class.java)
                chap.putExtra("source", source)
                chap.putExtra("isDownload", isDownload)
                chap.putExtra("name", nameManga)
                chap.putExtra("imgUrl", imgUrl)
                chap.putExtra("urlManga", urlManga)
                findViewById<Button>(R.id.all_manga_chapters).setOnClickListener {
                    startActivity(chap)
                }
                findViewById<Button>(R.id.all_chapters_all_manga).setOnClickListener {
                    startActivity(chap)
                }

                findViewById<ImageButton>(R.id.desc_download).setOnClickListener {
                    // A plain broadcast with the action "ACTION_DOWNLOAD", carrying the name and
                    // source. The toast is shown whether or not anything handles it.
                    val downloadIntent = Intent("ACTION_DOWNLOAD")
                    downloadIntent.putExtra("manga", nameManga)
                    downloadIntent.putExtra("source", source)
                    sendBroadcast(downloadIntent)
                    Toast.makeText(this, this.getString(R.string.toast_queue), Toast.LENGTH_SHORT).show()
                }
                // Drop the receiver of an earlier update before registering a new one.
                receiver?.let { old -> unregisterReceiver(old) }
                // Refreshes the downloaded marks once a download is done.
                receiver = object : BroadcastReceiver(){
                    // Rather than reading the intent, it observes the record again and reruns
                    // getLoaded with whatever it emits.
                    override fun onReceive(context: Context, intent: Intent) {
                        mangaViewModel.readCurrentManga(nameManga, source).observe(this@AllMangaDesc){
                            chapter = it
                            getLoaded()
                        }
                    }
                }
                // The receiver reacts only to the "done" action.
                val refresh = IntentFilter("done")
                registerReceiver(receiver, refresh)
            }
        }
        // Parses on IO. isException is reset on Main first, so a retry starts from false. Any
        // exception from getCurrentManga flips it to true, and the stack trace is printed.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                withContext(Dispatchers.Main) {
                    isException.value = false
                }
                // The REMANGA access token is read and passed whatever the current source is.
                ParserHelper.getCurrentManga(urlManga, cur, source, mangaViewModel,
                    NetworkHelper(this@AllMangaDesc).client, prefHelper.getAccessToken(this@AllMangaDesc, RuSources.REMANGA.name))
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    isException.value = true
                }
                e.printStackTrace()
            }
        }
    }

    /**
     * Releases the last receiver registered by loadCurrent, if one was registered.
     */
    override fun onDestroy() {
        super.onDestroy()
        receiver?.apply { unregisterReceiver(this) }
    }

    /**
     * Retries loading only after a failed parse, such as on returning from BrowserActivity. On the
     * first resume the value is false or unset, so nothing is repeated.
     */
    override fun onResume() {
        super.onResume()
        if (isException.value == true){
            loadCurrent()
        }
    }
}
