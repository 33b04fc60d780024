/*
 * Runs the RuSources.MANGALIB jobs in the order the screens call them: catalogue, new chapters,
 * details, pages, search and genre search. The second catalogue title gives the details, and their
 * second chapter gives the pages. A separate test takes a RuSources.HENTAILIB title, which
 * getRepository resolves as well, through the inherited checkFavourite. Title, cover and page urls
 * all sit under the source url.
 */
package com.renledor.core.parser

import com.renledor.core.parser.helper.ParserHelper
import com.renledor.core.parser.sites.RuSources
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The MangaLib/HentaiLib family's jobs against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class LibsRepositoryTest : SiteJobsTest() {
    private val source = RuSources.MANGALIB
    private val url = source.url!!

    @Test
    fun mangaLibJobs() {
        val repository = ParserHelper.getRepository(url)!!

        val catalogue = io { repository.getAllManga(1, url, model, client, null) }
        assertEquals(listOf("Курьер бумажных журавлей", "Соль и сталь", "Алхимия после уроков", "Зимние письма"), catalogue.map { it.name })
        // Title and cover urls are absolute under the source url.
        assertEquals("$url/salt-and-steel", catalogue[1].urlManga)
        assertEquals("$url/covers/salt-and-steel.png", catalogue[1].imgUrl)
        // Page 2 is past the end of the catalogue and comes back empty.
        assertTrue(io { repository.getAllManga(2, url, model, client, null) }.isEmpty())

        val updated = io { repository.getNewManga(1, url, model, client, null) }
        // Counts per title, in the page's order rather than the catalogue's.
        assertEquals(
            listOf("Курьер бумажных журавлей" to 2, "Зимние письма" to 1, "Соль и сталь" to 1),
            updated.map { it.name to it.newChapter }
        )

        val manga = io { ParserHelper.getCurrentManga(catalogue[1].urlManga, null, url, model, client, null) }!!
        // The newest chapter is named by volume and chapter; the others come back under their own
        // titles alone.
        assertEquals(listOf("Том 2 Глава 4", "Буря", "Оазис", "Караван"), manga.chapters.map { it.name })
        // chapters[0] is volume 2 chapter 4, while chapters[1], used for the pages below, lies in
        // volume 1, under v1/c3.
        assertEquals("$url/salt-and-steel/v2/c4", manga.chapters[0].url)
        assertEquals(listOf("боевик", "путешествия"), manga.genre)
        assertEquals("Автор: Ирина Ветрова", manga.author)
        assertEquals("Статус перевода: завершён", manga.status)
        val stored = io { model.readCurrent(catalogue[1].name, url) }!!
        assertEquals(manga.chapters.map { it.url }, stored.chapters.map { it.url })

        val pages = io { ParserHelper.getPages(url, manga.chapters[1].url, client, null) }
        assertEquals((1..3).map { "$url/pages/salt-and-steel/v1/c3/$it.png" }, pages.map { it.url })
        // Each page is requested with its chapter's address as referer.
        assertEquals(manga.chapters[1].url, pages[0].referer)
        assertEquals("image/png", contentType(pages[2].url))

        val found = io { ParserHelper.search(1, "сталь", source, model, client, null) }
        // Checked on both name and url.
        assertEquals(listOf("Соль и сталь" to "$url/salt-and-steel"), found.map { it.name to it.urlManga })

        val genres = io { repository.getGenres(client, url, url) }
        assertEquals(8, genres.size)
        val drama = genres.single { it.name == "драма" }
        val school = genres.single { it.name == "школа" }
        assertEquals(listOf("Курьер бумажных журавлей", "Зимние письма"),
            io { ParserHelper.searchByGenres(listOf(drama), 1, source, model, client) }.map { it.name })
        assertEquals(listOf("Зимние письма"),
            io { ParserHelper.searchByGenres(listOf(drama, school), 1, source, model, client) }.map { it.name })
    }

    @Test
    fun updateCheckOnAHentaiLibFavourite() {
        // Shadows the class's url, so this test works on the other source of the family.
        val url = RuSources.HENTAILIB.url!!
        // Only null is passed after the title; no third argument is given here.
        checkFavourite(io { ParserHelper.getRepository(url)!!.getAllManga(1, url, model, client, null) }[0], null)
    }
}
