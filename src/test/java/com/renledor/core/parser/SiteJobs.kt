package com.renledor.core.parser

import androidx.lifecycle.viewModelScope
import com.renledor.core.db.MangaDatabase
import com.renledor.core.db.model.FavoriteManga
import com.renledor.core.db.viewModel.MangaViewModel
import com.renledor.core.network.NetworkHelper
import com.renledor.core.parser.helper.ParserHelper
import java.io.IOException
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.RuntimeEnvironment

/**
 * What the tests of the parser families share: the local stand-in for the sites (stubs/sites),
 * which the test run starts, a fresh database, and jobs run on the IO pool as the screens run them.
 */
abstract class SiteJobs {
    lateinit var model: MangaViewModel
    val client by lazy { NetworkHelper(RuntimeEnvironment.getApplication()).client }

    @Before
    fun open() {
        val end = System.currentTimeMillis() + 60_000
        while (true) {
            try {
                Socket("127.0.0.1", System.getProperty("sites.port")!!.toInt()).close()
                break
            } catch (e: IOException) {
                if (System.currentTimeMillis() > end) throw e
                Thread.sleep(200)
            }
        }
        MangaDatabase.INSTANCE = null
        model = MangaViewModel(RuntimeEnvironment.getApplication())
    }

    /** Runs on the IO pool, then waits for the writes the view model launched. */
    fun <T> io(job: () -> T): T = runBlocking(Dispatchers.IO) {
        val result = job()
        model.viewModelScope.coroutineContext[Job]!!.children.forEach { it.join() }
        result
    }

    fun contentType(url: String): String? =
        io { client.newCall(Request.Builder().url(url).build()).execute() }.use { it.header("Content-Type") }

    /**
     * The update check on a favourite from the catalogue, as UpdateService runs it: the first check
     * stores the details, found then under the listed name; once the stored details lack the
     * newest chapter, the next check counts it and keeps the older chapters' flags.
     */
    fun checkUpdateOfFirstTitle(url: String) {
        val title = io { ParserHelper.getRepository(url)!!.getAllManga(1, url, model, client, null) }[0]
        io { model.addFavManga(FavoriteManga(0, false, "Читаю", title.name, title.imgUrl, title.urlManga, 1, url)) }
        val favourite = io { model.repository.mangaDao.readFav() }.single()
        io { ParserHelper.checkUpdate(favourite, model.readCurrent(favourite.name, url), model, client, null) }
        assertEquals(1, io { model.repository.mangaDao.readFav() }.single().newChapter)
        assertTrue(io { model.repository.mangaDao.readNotifyUpdate() }.isEmpty())

        val stored = io { model.readCurrent(favourite.name, url) }!!
        stored.chapters.forEach { it.new = false }
        stored.chapters.last().state = true
        io { model.updateCurrent(stored.copy(chapters = stored.chapters.drop(1))) }
        io { ParserHelper.checkUpdate(favourite, model.readCurrent(favourite.name, url), model, client, null) }

        assertEquals(2, io { model.repository.mangaDao.readFav() }.single().newChapter)
        val notify = io { model.repository.mangaDao.readNotifyUpdate() }.single()
        assertEquals(title.name to 2, notify.name to notify.number)
        val chapters = io { model.readCurrent(favourite.name, url) }!!.chapters
        assertEquals(stored.chapters.map { it.url }, chapters.map { it.url })
        assertEquals(listOf(true) + List(chapters.size - 1) { false }, chapters.map { it.new })
        assertEquals(List(chapters.size - 1) { false } + true, chapters.map { it.state })
    }
}
