/*
 * Hosts a manga chapter reader that shows pages either in a horizontal ViewPager2 or in a vertical
 * webtoon RecyclerView, chosen by the stored ReaderSettings. onCreate reads the manga from the
 * intent and the view model, and getPages loads a chapter on an IO coroutine; mangaMode and
 * webtoonMode fill the active adapter with the pages framed by ChapterTransition items. Volume
 * keys, hardware keys, screen taps routed through GestureHelper and transition clicks all end in
 * moveForward or moveBack on whichever view is visible. readSettings, viewerChapters and exceptPos
 * are state shared by these paths, so input that depends on settings does nothing until the
 * settings observer has delivered a value. Ads are requested only for non-premium users, and a
 * loaded interstitial is shown before the reader closes.
 */
package com.renledor.ui.reader

import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.viewModels
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.Insets
import androidx.core.os.bundleOf
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.renledor.R
import com.renledor.core.billing.PremiumHelper
import com.renledor.core.db.model.CurrentManga
import com.renledor.core.db.model.Page
import com.renledor.core.db.model.ReaderSettings
import com.renledor.core.db.viewModel.MangaViewModel
import com.renledor.core.network.NetworkHelper
import com.renledor.core.parser.helper.ParserHelper
import com.renledor.core.parser.sites.RuSources
import com.renledor.ui.base.activity.BaseActivity
import com.renledor.ui.base.adapter.ReadAdapter
import com.renledor.ui.reader.adapter.PagesAdapter
import com.renledor.ui.reader.adapter.ReaderAdapter
import com.renledor.ui.reader.adapter.WebtoonAdapter
import com.renledor.ui.reader.model.ChapterTransition
import com.renledor.ui.reader.model.ReaderChapter
import com.renledor.ui.reader.model.ReaderPage
import com.renledor.ui.reader.model.ViewerChapters
import com.renledor.utils.anim.Motion
import com.renledor.utils.ext.hasGlobalPoint
import com.renledor.utils.ext.hitTest
import com.renledor.utils.ext.showAnimated
import com.renledor.utils.ext.hideAnimated
import com.renledor.utils.gesture.GestureHelper
import com.renledor.utils.interfaces.PremiumInterface
import com.renledor.utils.interfaces.ReaderInterface
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ReaderActivity : BaseActivity(), ReaderInterface, GestureHelper.OnGridTouchListener,
    OnApplyWindowInsetsListener, PremiumInterface {

    val mangaViewModel: MangaViewModel by viewModels()
    /**
     * Lets only the first non-null manga emission set chapter and start loading; later database
     * updates to the same manga are ignored here.
     */
    private var first = true
    var chapter: CurrentManga? = null
    lateinit var touchHelper: GestureHelper
    var readerAdapter: ReaderAdapter? = null
    private var webtoonAdapter: WebtoonAdapter? = null
    private var allPageAdapter: PagesAdapter? = null
    var readSettings: ReaderSettings? = null
    var viewerChapters: ViewerChapters? = null
    /**
     * The same LiveData is handed to both page adapters; it stays false until getPremium reports a
     * value.
     */
    private val isPremium = MutableLiveData<Boolean>(false)
    /**
     * When it holds true, the observer in onCreate opens the exception sheet and onResume reloads
     * the chapter at exceptPos.
     */
    val isException = MutableLiveData<Boolean>()
    private var user: FirebaseUser? = null
    val hideDuration = 2000L
    /**
     * Pixels scrolled per forward or back step in webtoon mode; moveBack negates it.
     */
    private val scrollByY = 2000
    /**
     * Pager items moved per step in page mode.
     */
    private val scrollByPage = 1
    /**
     * Adapter index of the first page when a Prev transition item sits at index 0, so a fresh load
     * opens on the page rather than on the transition.
     */
    private val scrollWithTransition = 1
    /**
     * Read from the intent; when true getChapter takes pages from the chapter's stored folder
     * instead of the network.
     */
    private var isDownload = false
    var source: String = ""
    var name: String = ""
    var imgUrl: String = ""
    var urlManga: String = ""
    var currentPage: Any? = null
    var layoutManager: LinearLayoutManager? = null
    var currChapter: ReaderChapter? = null
    var prevChapter: ReaderChapter? = null
    var nextChapter: ReaderChapter? = null
    /**
     * Chapter index of the last getPages call, kept for the exception sheet and the retry in
     * onResume.
     */
    private var exceptPos = 0
    /**
     * Built in onCreate before checkPremium runs, because getPremium reads this lateinit field and
     * would throw if it were unset.
     */
    private lateinit var adRequest: AdRequest

    /**
     * Holds the loaded interstitial, or null after a failed load; the close button, back and the
     * final Next transition show it only when non-null.
     */
    var mInterstitialAd: InterstitialAd? = null


    /**
     * With volume paging on, also consumes the key-up of both volume keys, so the release is not
     * passed on to the default handling that onKeyDown already bypassed.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        val settings = readSettings
        if (settings != null) if (settings.volumeSwap) {
            when (keyCode) {
                KeyEvent.KEYCODE_VOLUME_UP -> {
                    return true
                }
                KeyEvent.KEYCODE_VOLUME_DOWN -> {
                    return true
                }
            }
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Volume keys page only when volumeSwap is on; otherwise they keep their system role.
     * volumeSwapInvert swaps the directions. Example with reversed and volumeSwapInvert both
     * false: volume up calls switchPage(true), which moves forward, and volume down moves back.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> {
                val settings = readSettings
                if (settings != null && settings.volumeSwap) {
                    switchPage(!settings.volumeSwapInvert)
                    return true
                }
                return super.onKeyDown(keyCode, event)
            }
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                val settings = readSettings
                if (settings != null && settings.volumeSwap) {
                    switchPage(settings.volumeSwapInvert)
                    return true
                }
                return super.onKeyDown(keyCode, event)
            }
        }

        // These keys are consumed even while readSettings is still null and nothing moves. Space,
        // page down, right and down share the direction of volume up; page up, up and left share
        // that of volume down.
        when (keyCode) {
            KeyEvent.KEYCODE_SPACE,
            KeyEvent.KEYCODE_PAGE_DOWN,
            KeyEvent.KEYCODE_DPAD_RIGHT,
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                readSettings?.let {
                    val inverted = !it.volumeSwapInvert
                    switchPage(inverted)
                }
                return true
            }
            KeyEvent.KEYCODE_PAGE_UP,
            KeyEvent.KEYCODE_DPAD_UP,
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                readSettings?.let { switchPage(it.volumeSwapInvert) }
                return true
            }
            // Toggles both bars, judged by the top bar's current visibility.
            KeyEvent.KEYCODE_DPAD_CENTER -> {
                val barsVisible =
                    findViewById<AppBarLayout>(R.id.top_bar).isVisible
                setUiIsVisible(!barsVisible)
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * For non-premium users this loads the banner and requests an interstitial whose result is
     * kept in mInterstitialAd; for premium users no ads are loaded here. Setting isPremium reaches
     * both adapters, which hold the same LiveData.
     */
    override fun getPremium(value: Boolean) {
        isPremium.value = value
        if (!value) {
            findViewById<AdView>(R.id.adView).loadAd(adRequest)
            InterstitialAd.load(
                this, "ca-app-pub-0000000000000000/0000000000",
                adRequest, object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        mInterstitialAd = interstitialAd
                    }

                    override fun onAdFailedToLoad(error: LoadAdError) {
                        mInterstitialAd = null
                    }
                }
            )
        }
    }

    /**
     * Repaints the bars, their buttons and their texts with the themeHelper colours after the base
     * theme is applied.
     */
    override fun chooseTheme() {
        super.chooseTheme()
        findViewById<AppBarLayout>(R.id.top_bar).backgroundTintList = themeHelper.colorBars
        findViewById<AppBarLayout>(R.id.bottom_bar).backgroundTintList = themeHelper.colorBars
        findViewById<ImageButton>(R.id.close_reader).apply {
            backgroundTintList = themeHelper.colorBars
            imageTintList = themeHelper.colorImageButton
        }
        findViewById<TextView>(R.id.count_page).setTextColor(themeHelper.colorText)
        findViewById<ImageButton>(R.id.settingsReader).apply {
            backgroundTintList = themeHelper.colorBars
            imageTintList = themeHelper.colorImageButton
        }
        findViewById<Button>(R.id.more_chapters).let {
            it.setTextColor(themeHelper.colorText)
            TextViewCompat.setCompoundDrawableTintList(it, themeHelper.colorText)
        }
        findViewById<ImageButton>(R.id.ib_prev_chapter).apply {
            backgroundTintList = themeHelper.colorBars
            imageTintList = themeHelper.colorImageButton
        }
        findViewById<ImageButton>(R.id.ib_next_chapter).apply {
            backgroundTintList = themeHelper.colorBars
            imageTintList = themeHelper.colorImageButton
        }
        findViewById<ImageButton>(R.id.all_pages).apply {
            backgroundTintList = themeHelper.colorBars
            imageTintList = themeHelper.colorImageButton
        }
        findViewById<TextView>(R.id.name_current_manga).setTextColor(themeHelper.colorText)
    }

    /**
     * Webtoon mode scrolls smoothly down by scrollByY pixels; page mode advances the pager one
     * item. A null readSettings takes the pager branch.
     */
    private fun moveForward() {
        if (readSettings?.webtoon == true)
            findViewById<RecyclerView>(R.id.manga_web).smoothScrollBy(0, scrollByY)
        else {
            val pager = findViewById<ViewPager2>(R.id.manga_reader)
            pager.currentItem = pager.currentItem + scrollByPage
        }
    }

    /**
     * Mirror of moveForward: scrolls up, or goes one pager item back.
     */
    private fun moveBack() {
        if (readSettings?.webtoon == true)
            findViewById<RecyclerView>(R.id.manga_web).smoothScrollBy(0, -scrollByY)
        else {
            val pager = findViewById<ViewPager2>(R.id.manga_reader)
            pager.currentItem = pager.currentItem - scrollByPage
        }
    }

    /**
     * Shows a loaded interstitial, then lets the dispatcher handle back as usual.
     */
    override fun onBackPressed() {
        if (mInterstitialAd != null) {
            mInterstitialAd?.show(this)
        }
        onBackPressedDispatcher.onBackPressed()
    }

    /**
     * Order matters here: the layout is set before any findViewById, adRequest is built before
     * checkPremium can lead to getPremium, and the adapters are attached before the manga observer
     * can start a load that fills them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.reader)
        touchHelper = GestureHelper(this, this)
        user = FirebaseAuth.getInstance().currentUser

        // With the non-personalised preference on, the request carries the npa extra for the AdMob
        // adapter; otherwise a plain request is built.
        adRequest = if (prefHelper.getNonPerson(this)) {
            val extras = bundleOf("npa" to "1")
            val builder = AdRequest.Builder()
            builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            builder.build()
        } else {
            val builder = AdRequest.Builder()
            builder.build()
        }
        // On Android P and later the window may draw into the short-edge display cutout, so pages
        // can use the full screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val layoutParams = window.attributes
            layoutParams.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        showSystemUI()
        // Insets of the root layout go to onApplyWindowInsets, which pads the bars rather than the
        // pages.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById<ConstraintLayout>(R.id.rootLayout), this)

        PremiumHelper.checkPremium(this, application, user, this)

        isException.observe(this, Observer<Boolean> {
            if (it) {
                // Captured when the sheet is built, so the button opens this chapter even if
                // exceptPos changes before the tap; onResume then loads it again.
                val pos = exceptPos
                val error = BottomSheetDialog(this, R.style.BottomSheet)
                error.setContentView(R.layout.dialog_exception)
                error.setCancelable(true)

                val layout = error.findViewById<LinearLayout>(R.id.dialog_exception)
                layout!!.backgroundTintList = themeHelper.colorDialog

                val title = error.findViewById<TextView>(R.id.exception_title)
                val desc = error.findViewById<TextView>(R.id.exception_desc)
                title!!.setTextColor(themeHelper.colorText)
                desc!!.setTextColor(themeHelper.colorText)

                val browserButton = error.findViewById<Button>(R.id.exception_browser)
                browserButton!!.setOnClickListener(ExceptionBrowseListener(this, pos, error))
                error.show()
            }
        })


        // Closing shows a loaded interstitial first, then runs finish, which may delete read
        // downloads.
        findViewById<ImageButton>(R.id.close_reader).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (mInterstitialAd != null) {
                    mInterstitialAd?.show(this@ReaderActivity)
                }
                finish()
            }

        })

        // Both adapters are created up front; mangaMode and webtoonMode decide which view is
        // visible.
        readerAdapter = ReaderAdapter(this, isPremium)

        val mangaPager = findViewById<ViewPager2>(R.id.manga_reader)
        mangaPager.adapter = readerAdapter
        mangaPager.orientation = ViewPager2.ORIENTATION_HORIZONTAL

        webtoonAdapter = WebtoonAdapter(this, isPremium)
        val webtoonRecycler = findViewById<RecyclerView>(R.id.manga_web)
        webtoonRecycler.adapter = webtoonAdapter
        layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        webtoonRecycler.layoutManager = layoutManager


        // Without extras nothing is loaded and no scroll callbacks are registered, so the reader
        // stays empty.
        if (intent.extras != null) {
            source = intent.getStringExtra("source").toString()
            // A missing position defaults to 0, the first chapter.
            val pos = intent.getIntExtra("position", 0)
            isDownload = intent.getBooleanExtra("isDownload", false)
            name = intent.getStringExtra("name").toString()
            imgUrl = intent.getStringExtra("imgUrl").toString()
            urlManga = intent.getStringExtra("urlManga").toString()

            mangaViewModel.readCurrentManga(name, source)
                .observe(this, Observer<CurrentManga?> { manga ->
                    if (manga != null) {
                        if (first) {
                            first = false
                            chapter = manga
                            // Hands a default ReaderSettings for this manga and source to the view
                            // model, then observes the stored settings; readSettings stays null
                            // until that observer delivers a value.
                            mangaViewModel.addSettings(
                                ReaderSettings(
                                    0, name, source,
                                    false, false, false,
                                    true, false, false, 1.0f
                                )
                            )
                            mangaViewModel.readSettings(name, source)
                                .observe(this, Observer<ReaderSettings?> { settings ->
                                    readSettings = settings
                                })
                            // Loads only an index inside the chapter list. If chapters is null the
                            // bound falls back to -2, so for pos 0 the test 0 < -2 fails and
                            // nothing loads.
                            if (pos >= 0 && pos < (chapter?.chapters?.size ?: -2)) {
                                getPages(pos, null)
                            }
                        }
                    }
                })
            // Both scroll callbacks receive this activity.
            mangaPager.registerOnPageChangeCallback(PageScrollCallback(this))
            webtoonRecycler.addOnScrollListener(RecyclerPageScrollCallback(this))
        }
    }

    /**
     * Retries the chapter that last failed each time the reader returns to the foreground, then
     * checks premium status again, which may reload ads.
     */
    override fun onResume() {
        super.onResume()

        if (isException.value == true)
            getPages(exceptPos, null)

        PremiumHelper.checkPremium(this, application, user, this)
    }

    /**
     * Pads the top bar by the left, top and right system-bar insets and the bottom bar by the
     * left, right and bottom ones. It then returns the insets with system bars set to zero, so
     * child views do not pad again. Example: a 24 px status bar gives the top bar 24 px of top
     * padding.
     */
    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val systemUiInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        findViewById<AppBarLayout>(R.id.top_bar).updatePadding(
            left = systemUiInsets.left,
            top = systemUiInsets.top,
            right = systemUiInsets.right,
        )
        findViewById<AppBarLayout>(R.id.bottom_bar).updatePadding(
            left = systemUiInsets.left,
            right = systemUiInsets.right,
            bottom = systemUiInsets.bottom
        )
        return WindowInsetsCompat.Builder(insets)
            .setInsets(
                WindowInsetsCompat.Type.systemBars(),
                Insets.NONE
            )
            .build()
    }

    /**
     * On each ACTION_DOWN, stores in touchHelper.isDispatching the result of onBarTouch for the
     * raw screen point. Every event then goes to the gesture detector, and normal view dispatch
     * still runs in all cases.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            with(touchHelper) {
                isDispatching =
                    listener.onBarTouch(ev.rawX.toInt(), ev.rawY.toInt())
            }
        }
        touchHelper.detector.onTouchEvent(ev)
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Returns false for a point inside either bar. Elsewhere it returns true only when no view
     * under the point has a click listener, so a tap on a bar or on a clickable view yields false.
     */
    override fun onBarTouch(x: Int, y: Int): Boolean {
        return when {
            findViewById<AppBarLayout>(R.id.top_bar).hasGlobalPoint(x, y) ||
                    findViewById<AppBarLayout>(R.id.bottom_bar).hasGlobalPoint(x, y) -> false
            else -> findViewById<ConstraintLayout>(R.id.rootLayout).hitTest(x, y)
                .none { it.hasOnClickListeners() }
        }
    }

    // Areas reported by GestureHelper: 1 toggles the bars, 2 and 4 go one way, 3 and 5 the other.
    override fun onGridTouch(area: Int) {
        // Page taps act only with tapSwap on and in page mode; a null setting or webtoon mode
        // ignores them. With reversed off, areas 2 and 4 go back and areas 3 and 5 go forward.
        when (area) {
            1 -> {
                setUiIsVisible(!findViewById<AppBarLayout>(R.id.top_bar).isVisible)
            }
            2, 4 -> {
                if (readSettings?.tapSwap == true) {
                    val webtoon = readSettings?.webtoon
                    if (webtoon == false) {
                        switchPage(false)
                    }
                }
            }
            3, 5 -> {
                if (readSettings?.tapSwap == true) {
                    val webtoon = readSettings?.webtoon
                    if (webtoon == false) {
                        switchPage(true)
                    }
                }
            }
            else -> return
        }
    }

    /**
     * Does nothing when the top bar already has the requested visibility. Showing restores the
     * layout-only flags, so the system bars reappear. Hiding adds the hide and immersive-sticky
     * flags, so the bars stay hidden until a swipe briefly reveals them.
     */
    fun setUiIsVisible(visible: Boolean) {
        val topBar = findViewById<AppBarLayout>(R.id.top_bar)
        val bottomBar = findViewById<AppBarLayout>(R.id.bottom_bar)
        if (topBar.isVisible != visible) {
            if (visible) {
                topBar.showAnimated(Motion.CrossFade)
                bottomBar.showAnimated(Motion.CrossFade)
                showSystemUI()
            } else {
                topBar.hideAnimated(Motion.CrossFade)
                bottomBar.hideAnimated(Motion.CrossFade)
                window.decorView.systemUiVisibility =
                        (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                or View.SYSTEM_UI_FLAG_FULLSCREEN
                                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            }
        }
    }

    /**
     * Keeps content laid out behind the system bars while leaving the bars visible;
     * onApplyWindowInsets supplies the padding that keeps the reader bars clear of them.
     */
    private fun showSystemUI() {
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
    }

    /**
     * Builds a ReaderChapter with state 0 for chapter pos. Downloaded manga read their page files
     * from disk; otherwise pages are fetched and parsed only when loadPages is true. With
     * loadPages false the page list stays empty, and the chapter serves as a neighbour
     * placeholder. The network path is a plain blocking call, so run it off the main thread.
     */
    fun getChapter(pos: Int, loadPages: Boolean): ReaderChapter {
        val list = ArrayList<ReaderPage>()
        if (isDownload) {
            chapter?.chapters?.let { chapters ->
                val path = chapters[pos].path
                // An empty path or a missing folder leaves the page list empty.
                if (path.isNotEmpty()) {
                    val dir = File(path)
                    if (dir.exists()) {
                        // Downloaded pages are stored as "<index>.<ext>"; insert them in page order
                        dir.listFiles()
                            ?.sortedBy { it.name.substringBefore(".").toInt() }
                            ?.forEach { file ->
                                val index = file.name.substringBefore(".").toInt()
                                // The Page holds the local file path; its second field is left
                                // empty.
                                val page = Page(file.absolutePath, "")
                                list.add(index, ReaderPage(index, pos, null, page))
                            }
                    }
                }
            }
        } else if (loadPages) {
            // A missing chapter list passes an empty url to the parser.
            val url = chapter?.chapters?.get(pos)?.url ?: ""
            val client = NetworkHelper(this).client
            val pages = ParserHelper.getPages(
                source, url, client,
                prefHelper.getAccessToken(this, RuSources.REMANGA.name)
            )
            for (index in pages.indices) {
                list.add(ReaderPage(index, pos, null, pages[index]))
            }
        }
        // The name falls back to empty when the chapter list is null.
        val chapterName = chapter?.chapters?.get(pos)?.name ?: ""
        return ReaderChapter(pos, 0, chapterName, list)
    }

    /**
     * Index of the item on screen in the active view: the pager's current item, or the first
     * visible row in webtoon mode. A null readSettings counts as webtoon here, and a missing
     * layoutManager gives 1.
     */
    val currentPosition: Int get() {
        return if (readSettings?.webtoon == false) {
            findViewById<ViewPager2>(R.id.manga_reader).currentItem
        } else {
            layoutManager?.findFirstVisibleItemPosition() ?: 1
        }
    }

    /**
     * Item list of the active adapter, mixing ReaderPage and ChapterTransition entries; a null
     * readSettings picks the webtoon adapter.
     */
    val items: List<Any>? get() {
        return if (readSettings?.webtoon == false) {
            readerAdapter?.items
        } else {
            webtoonAdapter?.items
        }
    }

    /**
     * Only a target still in state 0, a placeholder without pages, triggers a load. After the
     * adapter's state is updated, Next appends the chapter after the current items and Prev
     * inserts it before them. A target in any other state is left alone, and a transition with no
     * target returns at once.
     */
    fun onChapterChange(transition: ChapterTransition) {
        val to = transition.to ?: return
        val adapter: ReadAdapter? =
            if (readSettings?.webtoon == false) readerAdapter else webtoonAdapter
        if (transition is ChapterTransition.Next && to.state == 0) {
            adapter?.updateState(transition, true)
            getPages(to.index, true)
        } else if (transition is ChapterTransition.Prev && to.state == 0) {
            adapter?.updateState(transition, false)
            getPages(to.index, false)
        }
    }

    // Marks the pages of the current chapter as belonging to a loaded copy of it
    fun setChapters() {
        val current = viewerChapters?.currChapter ?: return
        // State 1 marks the copy as loaded, unlike the state 0 that getChapter assigns.
        val loaded = ReaderChapter(current.index, 1, current.name, current.pages)
        for (i in loaded.pages.indices) {
            viewerChapters?.currChapter?.pages?.get(i)?.readerChapter = loaded
        }
    }

    /**
     * Loads the chapter at [pos] with its neighbours as placeholders; [header] is null for a fresh
     * load, true when appending after the current items and false when inserting before them.
     */
    fun getPages(pos: Int, header: Boolean? = null) {
        // Stored before the coroutine starts so the exception sheet and onResume use the chapter
        // that failed. The loading itself is loadPages, in ReaderActivityPages.kt.
        exceptPos = pos
        // The coroutine is tied to the activity lifecycle, so it is cancelled when the activity is
        // destroyed.
        lifecycleScope.launch(Dispatchers.IO) { loadPages(pos, header) }
    }

    /**
     * Shows the loading spinner and empties both reader adapters and the page grid, ready for a
     * fresh chapter.
     */
    fun recycle() {
        findViewById<ProgressBar>(R.id.chapterProgress).visibility = View.VISIBLE

        webtoonAdapter?.let {
            it.items.clear()
            it.notifyDataSetChanged()
        }

        readerAdapter?.let {
            it.items.clear()
            it.notifyDataSetChanged()
        }

        allPageAdapter?.let {
            it.pages = listOf()
            it.currentItem = 0
            it.notifyDataSetChanged()
        }
    }


    /**
     * With header null the whole list is rebuilt: an optional Prev transition, the current pages,
     * then a Next transition that is added even when nextChapter is null. Example: a previous
     * chapter and 20 pages give 22 items, and the list scrolls to index 1, the first page. With
     * true or false, the chapters go to updateData to append or prepend.
     */
    fun webtoonMode(header: Boolean? = null) {
        val webtoonRecycler = findViewById<RecyclerView>(R.id.manga_web)
        findViewById<ViewPager2>(R.id.manga_reader).isVisible = false
        webtoonRecycler.isVisible = true

        if (header == null) {
            viewerChapters?.let { chapters ->
                webtoonAdapter?.let { adapter ->
                    val savedItems = mutableListOf<Any>()
                    chapters.prevChapter?.let {
                        val transition = ChapterTransition.Prev(chapters.currChapter, it)
                        savedItems.add(transition)
                    }
                    savedItems.addAll(chapters.currChapter.pages)
                    val transition =
                        ChapterTransition.Next(chapters.currChapter, chapters.nextChapter)
                    savedItems.add(transition)
                    adapter.items = savedItems
                    adapter.notifyDataSetChanged()
                }
                if (chapters.prevChapter != null) webtoonRecycler.scrollToPosition(
                    scrollWithTransition
                )
                else webtoonRecycler.scrollToPosition(0)
            }
        }

        else if (header == true) viewerChapters?.let { chapters ->
            webtoonAdapter?.updateData(chapters, header)
        }

        else if (header == false) viewerChapters?.let { chapters ->
            webtoonAdapter?.updateData(chapters, header)
        }

    }

    /**
     * Builds the same item layout as webtoonMode, but in the pager, jumping without animation; in
     * every case the pager is made visible first.
     */
    fun mangaMode(header: Boolean? = null) {
        val mangaPager = findViewById<ViewPager2>(R.id.manga_reader)
        mangaPager.isVisible = true
        findViewById<RecyclerView>(R.id.manga_web).isVisible = false

        if (header == null) {
            viewerChapters?.let { chapters ->
                readerAdapter?.let { adapter ->
                    val savedItems = mutableListOf<Any>()
                    chapters.prevChapter?.let {
                        val transition = ChapterTransition.Prev(chapters.currChapter, it)
                        savedItems.add(transition)
                    }
                    savedItems.addAll(chapters.currChapter.pages)
                    val transition =
                        ChapterTransition.Next(chapters.currChapter, chapters.nextChapter)
                    savedItems.add(transition)
                    adapter.items = savedItems
                    adapter.notifyDataSetChanged()
                }
                if (chapters.prevChapter != null) mangaPager.setCurrentItem(
                    scrollWithTransition, false
                )
                else mangaPager.setCurrentItem(0, false)
            }
        }

        else if (header == true) viewerChapters?.let { chapters ->
             readerAdapter?.updateData(chapters, header)
        }

        else if (header == false) viewerChapters?.let { chapters ->
             readerAdapter?.updateData(chapters, header)
        }

    }


    /**
     * reversed flips the mapping. When not reversed, true moves forward and false moves back; when
     * reversed, true moves back and false moves forward. Null settings do nothing.
     */
    private fun switchPage(left: Boolean) {
        readSettings?.let { settings ->
            val isRtl = settings.reversed
            if (isRtl && left || !isRtl && !left) moveBack()
            else if (isRtl && !left || !isRtl && left) moveForward()
        }
    }

    /**
     * Builds the full-screen page grid, three columns wide, and installs the all_pages click
     * listener, replacing any earlier one. The adapter is filled only when that button is tapped.
     */
    fun allPageDialog(pages: List<ReaderPage>) {
        val dialog = Dialog(
            this,
            android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen
        )
        dialog.setContentView(R.layout.dialog_pages)
        dialog.setCancelable(true)
        val okButton = dialog.findViewById<Button>(R.id.ok_button)
        allPageAdapter = PagesAdapter(this)
        val pagesRecycler = dialog.findViewById<RecyclerView>(R.id.pages)
        pagesRecycler.adapter = allPageAdapter
        pagesRecycler.layoutManager =
            GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false)
        // Android R and later hide the bars through WindowInsetsController; older versions use the
        // immersive flags. Both let a swipe show the bars for a moment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            dialog.window?.decorView?.let {
                it.windowInsetsController?.hide(WindowInsets.Type.navigationBars())
                it.windowInsetsController?.hide(WindowInsets.Type.statusBars())
                it.windowInsetsController?.systemBarsBehavior =
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            dialog.window?.decorView?.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)

        }

        okButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
            }

        })

        // When the current item is a page, the grid gets the pages, marks that page's index and
        // scrolls to it. On a transition item the dialog opens with whatever it held before.
        findViewById<ImageButton>(R.id.all_pages).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                val current = items?.getOrNull(currentPosition)

                if (current is ReaderPage) {
                    allPageAdapter?.let { adapter ->
                        adapter.currentItem = current.index
                        adapter.dialog = dialog
                        adapter.pages = pages
                        adapter.notifyDataSetChanged()
                    }

                    pagesRecycler.scrollToPosition(current.index)
                }
                dialog.show()
            }

        })
    }

    /**
     * getPages returns once the coroutine is launched, so recycle clears the current views and
     * shows the spinner while the chosen chapter loads as a fresh list.
     */
    override fun getChapterPos(pos: Int) {
        getPages(pos, null)
        recycle()
    }

    /**
     * A Next transition without a target chapter shows a loaded interstitial and closes the
     * reader. Any other transition moves one step toward its chapter.
     */
    override fun clicked(transition: ChapterTransition?) {
        if (transition is ChapterTransition.Next) {
            if (transition.to != null) moveForward()
            else {
                if (mInterstitialAd != null) {
                    mInterstitialAd?.show(this@ReaderActivity)
                }
                finish()
            }
        } else if (transition is ChapterTransition.Prev) moveBack()
    }

    /**
     * Looks the page up by equality in the active adapter and jumps to it: the pager scrolls
     * smoothly, and the webtoon list jumps directly. A page that is not found leaves the view
     * unchanged.
     */
    override fun getPagePos(page: ReaderPage) {
        val currentItem: Int =
            if (readSettings?.webtoon == false) {
                readerAdapter?.items?.indexOf(page) ?: -1
            } else {
                webtoonAdapter?.items?.indexOf(page) ?: -1
            }

        if (currentItem != -1) {
            if (readSettings?.webtoon == false) {
                findViewById<ViewPager2>(R.id.manga_reader).setCurrentItem(currentItem)
            } else {
                findViewById<RecyclerView>(R.id.manga_web).scrollToPosition(currentItem)
            }
        }
    }

    /**
     * With "Delete read chapters" on, closing the reader deletes the read chapters' downloaded
     * files and clears their paths, as the chapter list's delete does.
     */
    override fun finish() {
        // Deletion runs before super.finish, and updateCurrent saves the cleared paths, so the
        // stored manga no longer points at removed folders. Chapters with an empty path are
        // skipped.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isAutoDelete", false))
            chapter?.let { manga ->
                manga.chapters.filter { it.state && it.path.isNotEmpty() }.forEach {
                    File(it.path).deleteRecursively()
                    it.path = ""
                }
                mangaViewModel.updateCurrent(manga)
            }
        super.finish()
    }

    /**
     * Removes the app's cache directory and everything in it whenever the reader is destroyed,
     * including on configuration changes.
     */
    override fun onDestroy() {
        super.onDestroy()
        cacheDir.deleteRecursively()
    }
}
