/*
 * Runs each RuSources.DESU job in the order the screens call them: catalogue, new titles, details,
 * pages, search and genre search. Here getAllManga also stores every catalogue title under the
 * source url, and the new-titles page repeats the catalogue in the same order. The first catalogue
 * title gives the details, and their second chapter gives the pages. The two short tests hand the
 * first catalogue entry to the inherited checkFavourite and checkFewerChapters.
 */
package com.renledor.core.parser

import com.renledor.core.parser.helper.ParserHelper
import com.renledor.core.parser.sites.RuSources
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Desu's jobs, through ParserHelper and MangaViewModel as the screens call them, against stubs/sites. */
@RunWith(RobolectricTestRunner::class)
class DesuRepositoryTest : SiteJobsTest() {
    private val source = RuSources.DESU
    private val url = source.url!!

    @Test
    fun desuJobs() {
        val repository = ParserHelper.getRepository(url)!!
        val latest = listOf(
            "Железный лес (Tetsu no Mori)", "Ночной паром (Yoru no Fune)", "Лунная пекарня (Tsuki no Panya)",
            "Письма весне (Haru e no Tegami)", "Заводной кот (Zenmai Neko)"
        )
        val catalogue = io { repository.getAllManga(1, url, model, client, null) }
        assertEquals(latest, catalogue.map { it.name })
        // Title urls end with a slash, and covers come from a preview path under the same source
        // url.
        assertEquals("$url/manga/iron-forest/", catalogue[0].urlManga)
        assertEquals("$url/data/manga/covers/preview/iron-forest.png", catalogue[0].imgUrl)
        assertTrue(io { repository.getAllManga(2, url, model, client, null) }.isEmpty())
        // readAll's order is not checked, hence both sides are sorted.
        assertEquals(latest.sorted(), io { model.repository.mangaDao.readAll(url) }.map { it.name }.sorted())

        assertEquals(latest, io { repository.getNewManga(1, url, model, client, null) }.map { it.name })
        // The new-titles page has nothing on page 2.
        assertTrue(io { repository.getNewManga(2, url, model, client, null) }.isEmpty())

        val manga = io { ParserHelper.getCurrentManga(catalogue[0].urlManga, null, url, model, client, null) }!!
        assertEquals(catalogue[0].name, manga.fullName)
        assertEquals(
            listOf("Том 1. Глава 4 - Стрелочник", "Том 1. Глава 3 - Ржавые кроны", "Том 1. Глава 2 - Депо", "Том 1. Глава 1 - Гудок"),
            manga.chapters.map { it.name }
        )
        // Chapter urls are absolute under the source url and listed newest first.
        assertEquals("$url/manga/iron-forest/vol1/4", manga.chapters[0].url)
        assertEquals(listOf("приключения", "фэнтези", "драма"), manga.genre)
        // For this source manga.author carries the type row rather than an author.
        assertEquals("Тип: Манга" to "Статус: выпуск продолжается", manga.author to manga.status)
        val stored = io { model.readCurrent(catalogue[0].name, url) }!!
        assertEquals(manga.chapters.map { it.url }, stored.chapters.map { it.url })

        val pages = io { ParserHelper.getPages(url, manga.chapters[1].url, client, null) }
        // Chapter 3, the second-newest, has two pages.
        assertEquals((1..2).map { "$url/data/manga/pages/iron-forest/vol1/3/$it.png" }, pages.map { it.url })
        assertEquals(manga.chapters[1].url, pages[0].referer)
        assertEquals("image/png", contentType(pages[1].url))

        val found = io { ParserHelper.search(1, "паром", source, model, client, null) }
        // Compared with the whole catalogue entry, so every field must match.
        assertEquals(listOf(catalogue[1]), found)

        val genres = io { repository.getGenres(client, url, url) }
        assertEquals(7, genres.size)
        val adventure = genres.single { it.name == "приключения" }
        val drama = genres.single { it.name == "драма" }
        val byAdventure = io { ParserHelper.searchByGenres(listOf(adventure), 1, source, model, client) }
        // Adventure matches the first two latest titles; adding drama leaves only the first.
        assertEquals(latest.take(2), byAdventure.map { it.name })
        val byBoth = io { ParserHelper.searchByGenres(listOf(adventure, drama), 1, source, model, client) }
        assertEquals(latest.take(1), byBoth.map { it.name })
    }

    @Test
    fun updateCheckCountsNewChaptersOfAFavourite() = checkFavourite(io { ParserHelper.getRepository(url)!!.getAllManga(1, url, model, client, null) }[0], null, 1)

    @Test
    fun fewerChaptersThanStored() = checkFewerChapters(io { ParserHelper.getRepository(url)!!.getAllManga(1, url, model, client, null) }[0], false)
}
