package com.renledor.core.parser

import androidx.lifecycle.viewModelScope
import com.renledor.core.db.MangaDatabase
import com.renledor.core.db.model.AllManga
import com.renledor.core.db.model.Chapter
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
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.RuntimeEnvironment

/** Waits for the site replacement (stubs/sites) that the test run starts, and opens a fresh database. */
fun openSites(): MangaViewModel {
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
    return MangaViewModel(RuntimeEnvironment.getApplication())
}

/** Runs on the IO pool as the screens do, then waits for the writes [model] launched. */
fun <T> io(model: MangaViewModel, job: () -> T): T = runBlocking(Dispatchers.IO) {
    val result = job()
    model.viewModelScope.coroutineContext[Job]!!.children.forEach { it.join() }
    result
}

/**
 * Runs a site family's jobs through ParserHelper and MangaViewModel as the screens call them,
 * against the local stand-in for the sites (stubs/sites), which the test run starts.
 */
abstract class SiteJobsTest {
    lateinit var model: MangaViewModel
    val client by lazy { NetworkHelper(RuntimeEnvironment.getApplication()).client }

    @Before
    fun open() {
        model = openSites()
    }

    fun <T> io(job: () -> T): T = io(model, job)

    fun contentType(url: String): String? =
        io { client.newCall(Request.Builder().url(url).build()).execute() }.use { it.header("Content-Type") }

    /**
     * As UpdateService does, checks a favourite made of the listed title, holding [count] new
     * chapters, with the stored details read under its name: the first check stores them and
     * reports nothing, and once the stored details lack the newest chapter, the next check adds it
     * to the count, flags it new and keeps the read marks.
     */
    fun checkFavourite(title: AllManga, token: String?, count: Int = 0) {
        io { model.addFavManga(FavoriteManga(0, false, "Читаю", title.name, title.imgUrl, title.urlManga, count, title.source)) }
        val favourite = io { model.repository.mangaDao.readFav() }.single()
        assertNull(io { model.readCurrent(favourite.name, favourite.source) })
        io { ParserHelper.checkUpdate(favourite, null, model, client, token) }
        val stored = io { model.readCurrent(favourite.name, favourite.source) }
        assertNotNull(stored)
        assertEquals(count, io { model.repository.mangaDao.readFav() }.single().newChapter)
        assertTrue(io { model.repository.mangaDao.readNotifyUpdate() }.isEmpty())

        stored!!.chapters.forEach { it.new = false }
        stored.chapters.last().state = true
        io { model.updateCurrent(stored.copy(chapters = stored.chapters.drop(1))) }
        io { ParserHelper.checkUpdate(favourite, model.readCurrent(favourite.name, favourite.source), model, client, token) }

        assertEquals(count + 1, io { model.repository.mangaDao.readFav() }.single().newChapter)
        val notify = io { model.repository.mangaDao.readNotifyUpdate() }.single()
        assertEquals(title.name to count + 1, notify.name to notify.number)
        val chapters = io { model.readCurrent(favourite.name, favourite.source) }!!.chapters
        assertEquals(stored.chapters.map { it.url }, chapters.map { it.url })
        assertEquals(listOf(true) + List(chapters.size - 1) { false }, chapters.map { it.new })
        assertEquals(List(chapters.size - 1) { false } + true, chapters.map { it.state })
    }

    /**
     * Stored details with more chapters than the site now lists: reading the title stores the
     * fetched chapters, and so does checking the favourite, unless [checkStores] is false for a
     * family whose check stores only a grown list.
     */
    fun checkFewerChapters(title: AllManga, checkStores: Boolean = true) {
        val fetched = io { ParserHelper.getCurrentManga(title.urlManga, null, title.source, model, client, null) }!!.chapters.map { it.url }
        val stored = io { model.readCurrent(title.name, title.source) }!!
        val longer = stored.copy(chapters = stored.chapters + Chapter("Глава 0", "${title.urlManga}/0", free = true))
        io { model.updateCurrent(longer) }
        io { ParserHelper.getCurrentManga(title.urlManga, model.readCurrent(title.name, title.source), title.source, model, client, null) }
        assertEquals(fetched, io { model.readCurrent(title.name, title.source) }!!.chapters.map { it.url })

        io { model.updateCurrent(longer) }
        val favourite = FavoriteManga(0, false, "Читаю", title.name, title.imgUrl, title.urlManga, 0, title.source)
        io { ParserHelper.checkUpdate(favourite, model.readCurrent(title.name, title.source), model, client, null) }
        assertEquals(if (checkStores) fetched else longer.chapters.map { it.url }, io { model.readCurrent(title.name, title.source) }!!.chapters.map { it.url })
    }
}
