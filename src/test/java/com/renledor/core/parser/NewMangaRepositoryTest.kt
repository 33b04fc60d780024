/*
 * Runs the RuSources.NEWMANGA jobs in the order the screens call them: catalogue, new chapters,
 * details, pages, search and genre search. Title and chapter urls are API paths under v2, and
 * names pair two titles joined by " | ". A chapter's pages come back as slices, several urls per
 * page. The update and fewer-chapters checks use the inherited helpers, the second one on the
 * third catalogue title.
 */
package com.renledor.core.parser

import com.renledor.core.parser.helper.ParserHelper
import com.renledor.core.parser.sites.RuSources
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** NewManga's jobs against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class NewMangaRepositoryTest : SiteJobsTest() {
    private val source = RuSources.NEWMANGA
    private val url = source.url!!

    @Test
    fun newMangaJobs() {
        val repository = ParserHelper.getRepository(url)!!
        val catalogue = io { repository.getAllManga(1, url, model, client, null) }
        assertEquals(
            listOf("Садовник на орбите | Orbit Gardener", "Улица фонарей | Street of Lanterns", "Кот-детектив | Cat Detective"),
            catalogue.map { it.name }
        )
        assertEquals("$url/v2/projects/orbit-gardener", catalogue[0].urlManga)
        // The cover is on a separate storage host and must be served as PNG.
        assertEquals("https://storage.newmanga.org/covers/orbit-gardener.png", catalogue[0].imgUrl)
        assertEquals("image/png", contentType(catalogue[0].imgUrl))
        assertTrue(io { repository.getAllManga(2, url, model, client, null) }.isEmpty())

        val updated = io { repository.getNewManga(1, url, model, client, null) }
        // The first title has 2 new chapters and the third has 1; the second does not appear.
        assertEquals(listOf(catalogue[0].name to 2, catalogue[2].name to 1), updated.map { it.name to it.newChapter })

        val manga = io { ParserHelper.getCurrentManga(catalogue[0].urlManga, null, url, model, client, null) }!!
        // A chapter without its own title keeps only volume and chapter, as "Том 1 Глава 3" shows.
        assertEquals(
            listOf("Том 1 Глава 4 - Гости со спутника", "Том 1 Глава 3", "Том 1 Глава 2 - Полив", "Том 1 Глава 1 - Станция"),
            manga.chapters.map { it.name }
        )
        // Chapter urls point at a pages endpoint by numeric id, here 103 for the second-newest
        // chapter.
        assertEquals("$url/v2/chapters/103/pages", manga.chapters[1].url)
        assertEquals(listOf("фантастика", "повседневность"), manga.genre)
        assertEquals("Переводчик: Звёздный перевод", manga.author)
        assertEquals("Статус перевода: ongoing", manga.status)
        val stored = io { model.readCurrent(catalogue[0].name, url) }!!
        assertEquals(manga.chapters.map { it.url }, stored.chapters.map { it.url })

        val pages = io { ParserHelper.getPages(url, manga.chapters[1].url, client, null) }
        // Each of the three pages is split into two slices, listed page by page: 1?slice=1,
        // 1?slice=2, 2?slice=1 and so on, six urls in all, so pages[5] is page 3, slice 2.
        assertEquals((1..3).flatMap { p -> (1..2).map { "$url/v2/chapters/103/pages/$p?slice=$it" } }, pages.map { it.url })
        assertEquals(manga.chapters[1].url, pages[0].referer)
        assertEquals("image/png", contentType(pages[5].url))

        val found = io { ParserHelper.search(1, "кот", source, model, client, null) }
        assertEquals(listOf(catalogue[2].name), found.map { it.name })

        val genres = io { repository.getGenres(client, url, url) }
        assertEquals(5, genres.size)
        val daily = genres.single { it.name == "повседневность" }
        val comedy = genres.single { it.name == "комедия" }
        assertEquals(listOf(catalogue[0].name, catalogue[2].name),
            io { ParserHelper.searchByGenres(listOf(daily), 1, source, model, client) }.map { it.name })
        // Daily life matches the first and third titles; adding comedy leaves only the third.
        assertEquals(listOf(catalogue[2].name), io { ParserHelper.searchByGenres(listOf(daily, comedy), 1, source, model, client) }.map { it.name })
    }

    @Test
    fun updateCheckOnAFavourite() {
        // Only null is passed after the title; no third argument is given.
        checkFavourite(io { ParserHelper.getRepository(url)!!.getAllManga(1, url, model, client, null) }[0], null)
    }

    @Test
    fun fewerChaptersThanStored() {
        // Takes the third catalogue title and passes no second argument.
        checkFewerChapters(io { ParserHelper.getRepository(url)!!.getAllManga(1, url, model, client, null) }[2])
    }
}
