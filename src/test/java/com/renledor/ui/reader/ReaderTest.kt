package com.renledor.ui.reader

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.renledor.R
import com.renledor.core.db.model.Chapter
import com.renledor.core.db.model.Page
import com.renledor.core.db.model.ReaderSettings
import com.renledor.core.db.viewModel.MangaViewModel
import com.renledor.core.network.NetworkHelper
import com.renledor.core.parser.helper.ParserHelper
import com.renledor.core.parser.openSites
import com.renledor.core.parser.sites.RuSources
import com.renledor.ui.browser.BrowserActivity
import com.renledor.ui.reader.adapter.ReaderAdapter
import com.renledor.ui.reader.adapter.WebtoonAdapter
import com.renledor.ui.reader.model.ChapterTransition
import com.renledor.ui.reader.model.ReaderChapter
import com.renledor.ui.reader.model.ReaderPage
import com.renledor.utils.interfaces.ReaderInterface
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** Idles the main looper until [what] holds, for 30 s at most: the screens load on the IO pool. */
fun waitFor(what: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!what()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** The reader, opened as the chapter list opens it, on a ReadManga title of the site stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReaderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val source = RuSources.READMANGA.url!!
    private lateinit var model: MangaViewModel
    private lateinit var name: String
    private val chapter = ReaderChapter(0, 0, "Глава 1", emptyList())
    private val tapped = mutableListOf<ChapterTransition?>()
    /** Records the transitions whose buttons are tapped. */
    private val listener = object : ReaderInterface {
        override fun getPagePos(page: ReaderPage) {}
        override fun getChapterPos(pos: Int) {}
        override fun clicked(transition: ChapterTransition?) { tapped += transition }
    }

    @Before
    fun open() {
        model = openSites()
        // The title's details, stored as the title screen stores them; the lists pass the name
        // they are stored under.
        name = io { ParserHelper.getCurrentManga("/stone-bird-garden", null, source, model, NetworkHelper(app).client, null) }!!.fullName
        waitFor { io { model.readCurrent(name, source) } != null }
    }

    private fun <T> io(job: () -> T): T = runBlocking(Dispatchers.IO) { job() }

    /** Opens chapter [position] (newest first); with [items], waits for them in the paged reader. */
    private fun reader(position: Int, items: Int?, isDownload: Boolean = false): ReaderActivity {
        val intent = Intent(app, ReaderActivity::class.java).putExtra("position", position)
            .putExtra("source", source).putExtra("isDownload", isDownload).putExtra("name", name)
            .putExtra("imgUrl", "https://resrm.rmr.rocks/covers/stone-bird-garden.png")
            .putExtra("urlManga", "/stone-bird-garden")
        val reader = Robolectric.buildActivity(ReaderActivity::class.java, intent).setup().get()
        if (items != null) waitFor { reader.readerAdapter!!.items.size == items }
        return reader
    }

    /** Stores the title's chapters changed by [change]. */
    private fun storeChapters(change: (List<Chapter>) -> List<Chapter>) {
        val stored = io { model.readCurrent(name, source) }!!
        val chapters = change(stored.chapters)
        io { model.updateCurrent(stored.copy(chapters = chapters)) }
        waitFor { io { model.readCurrent(name, source) }!!.chapters.map { it.url to it.path } == chapters.map { it.url to it.path } }
    }

    private fun ReaderActivity.holder(position: Int): ReaderAdapter.ReaderViewHolder {
        val pages = findViewById<ViewPager2>(R.id.manga_reader).getChildAt(0) as RecyclerView
        waitFor { pages.findViewHolderForAdapterPosition(position) != null }
        return pages.findViewHolderForAdapterPosition(position) as ReaderAdapter.ReaderViewHolder
    }

    @Test
    fun readsAChapterAndMovesToTheNext() {
        // Chapter 3 of 4: [Prev, page 1, page 2, Next], opened on its first page.
        val reader = reader(1, 4)
        val pager = reader.findViewById<ViewPager2>(R.id.manga_reader)
        assertTrue(pager.isShown)
        assertEquals(1, pager.currentItem)
        val page = reader.readerAdapter!!.items[1] as ReaderPage
        assertEquals("https://resrm.rmr.rocks/pages/stone-bird-garden/vol1/3/1.png", page.page.url)
        val shown = reader.holder(1)
        waitFor { shown.imageView.visibility == View.VISIBLE }
        // Drawn as the screen draws it, the page the site drew becomes ready.
        val canvas = Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888))
        waitFor { shown.imageView.draw(canvas); shown.imageView.isReady }
        assertEquals(View.GONE, shown.retry.visibility)
        assertEquals("1/2", reader.findViewById<TextView>(R.id.count_page).text.toString())
        assertEquals(name, reader.findViewById<TextView>(R.id.name_current_manga).text.toString())

        // Reaching the Next transition appends chapter 4; its button moves on to it.
        pager.setCurrentItem(3, false)
        waitFor { reader.readerAdapter!!.items.size == 8 }
        assertEquals(listOf(1, 2, 3), reader.readerAdapter!!.items.subList(4, 7).map { (it as ReaderPage).index + 1 })
        assertTrue((reader.readerAdapter!!.items[7] as ChapterTransition.Next).to == null)
        reader.holder(3).moveBtn.performClick()
        waitFor { pager.currentItem == 4 }
        assertEquals("1/3", reader.findViewById<TextView>(R.id.count_page).text.toString())
        assertEquals("Том 1. Глава 4 - Пустое гнездо", reader.findViewById<Button>(R.id.more_chapters).text.toString())

        // Both chapters are read; the title's one recent entry is the last chapter opened.
        waitFor { io { model.readCurrent(name, source) }!!.chapters.map { it.state } == listOf(true, true, false, false) }
        waitFor { io { model.readRecentPage() }.map { it.chapter to it.position } == listOf("Том 1. Глава 4 - Пустое гнездо" to 0) }
    }

    @Test
    fun settingsSheetSwitchesToWebtoon() {
        // Stored for the title: pages right to left, custom brightness at 40 %.
        com.renledor.core.parser.io(model) { model.addSettings(ReaderSettings(0, name, source, false, true, true, true, false, false, 0.4f)) }
        // The oldest chapter has no previous one: [page 1, page 2, Next].
        val reader = reader(3, 3)
        val pages = reader.findViewById<ViewPager2>(R.id.manga_reader).getChildAt(0) as RecyclerView
        // Right to left, the pager lays the next page out to the left of the current one.
        assertEquals(View.LAYOUT_DIRECTION_RTL, pages.layoutManager!!.layoutDirection)
        reader.findViewById<ImageButton>(R.id.settingsReader).performClick()
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        assertTrue(sheet.findViewById<RadioButton>(R.id.radio_or_manga)!!.isChecked)
        assertEquals(40, sheet.findViewById<SeekBar>(R.id.br_progress)!!.progress)

        sheet.findViewById<RadioButton>(R.id.radio_or_web)!!.performClick()

        assertTrue(reader.findViewById<RecyclerView>(R.id.manga_web).isShown)
        assertFalse(reader.findViewById<ViewPager2>(R.id.manga_reader).isShown)
        assertEquals(reader.getString(R.string.reader_or_web_desc), sheet.findViewById<TextView>(R.id.or_desc)!!.text.toString())
        val stored = model.readSettings(name, source).apply { observeForever {} }
        waitFor { stored.value?.webtoon == true }
    }

    @Test
    fun downloadedChapterIsReadFromItsFiles() {
        val dir = File(app.filesDir, "stone-bird-garden/3").apply { mkdirs() }
        // Pages are stored by index, so 10.png comes after 9.png.
        val files = (0..10).map { File(dir, "$it.png") }
        files.forEach { file ->
            file.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        storeChapters { chapters -> chapters.also { it[3].path = dir.path } }

        val reader = reader(3, null, isDownload = true)
        // Read from files, the pages can come before the title's reader settings, and until those
        // load the reader takes webtoon mode: the pages land in either list.
        val web = reader.findViewById<RecyclerView>(R.id.manga_web).adapter as WebtoonAdapter
        waitFor { reader.readerAdapter!!.items.size == 12 || web.items.size == 12 }
        val items = if (web.items.size == 12) web.items else reader.readerAdapter!!.items
        assertEquals(files.map { it.absolutePath }, items.dropLast(1).map { (it as ReaderPage).page.url })

        // Closed with "Delete read chapters" off, the read chapter's files stay; with it on, they
        // go and its path is cleared.
        reader.findViewById<ImageButton>(R.id.close_reader).performClick()
        assertTrue(files.all { it.exists() })
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isAutoDelete", true).commit()
        val again = reader(3, null, isDownload = true)
        waitFor { again.chapter?.chapters?.get(3)?.state == true }
        again.findViewById<ImageButton>(R.id.close_reader).performClick()
        assertFalse(dir.exists())
        waitFor { io { model.readCurrent(name, source) }!!.chapters[3].path == "" }
    }

    @Test
    fun failedChapterOffersTheBrowser() {
        // An invalid port makes the chapter's request fail before it is sent.
        storeChapters { listOf(Chapter("Глава 1", ":0")) }
        val reader = reader(0, null)
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<Button>(R.id.exception_browser).performClick()

        val browser = shadowOf(reader).nextStartedActivity
        assertEquals(BrowserActivity::class.java.name, browser.component!!.className)
        assertEquals(":0", browser.dataString)
        assertFalse(sheet.isShowing)
    }

    /** Each move button reports its own row's transition, also when another one was bound later. */
    @Test
    fun moveButtonsReportTheirOwnTransition() {
        val prev = ChapterTransition.Prev(chapter, chapter)
        val adapters = listOf(
            ReaderAdapter(listener, MutableLiveData(false)).also { it.items = mutableListOf(prev, ChapterTransition.Next(chapter, chapter)) } to R.id.move_chapter,
            WebtoonAdapter(listener, MutableLiveData(false)).also { it.items = mutableListOf(prev, ChapterTransition.Next(chapter, chapter)) } to R.id.move_chapter_webtoon)
        for ((adapter, button) in adapters) {
            // Side by side, both rows are bound, Prev first; then Prev's button is tapped.
            val rows = RecyclerView(app).apply { layoutManager = GridLayoutManager(app, 2); this.adapter = adapter }
            rows.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
            rows.layout(0, 0, 1000, 1000)
            rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<Button>(button).performClick()
        }
        assertEquals(listOf(prev, prev), tapped)
    }

    /** A webtoon row that showed a transition takes the page's height again when a page is bound. */
    @Test
    fun webtoonPageRowAfterATransitionIsPageSized() {
        val page = ReaderPage(0, 0, chapter, Page("https://resrm.rmr.rocks/pages/stone-bird-garden/vol1/3/1.png", source))
        val adapter = WebtoonAdapter(listener, MutableLiveData(false))
        adapter.items = mutableListOf(ChapterTransition.Next(chapter, null), page)
        val holder = adapter.createViewHolder(RecyclerView(app).apply { layoutManager = GridLayoutManager(app, 1) }, 0)
        adapter.bindViewHolder(holder, 0)
        adapter.bindViewHolder(holder, 1)
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, holder.itemView.layoutParams.height)
    }
}
