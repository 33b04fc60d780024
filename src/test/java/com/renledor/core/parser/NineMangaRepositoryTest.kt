/*
 * Runs the Russian source from RuSources and the English one from EnSources through ParserHelper,
 * the repository and MangaViewModel, against the local sites that the base class waits for. The
 * main test follows a reader's path: catalogue, updates, title details, chapter pages, text search
 * and genre search. Each step uses links taken from the step before it. Every call goes through
 * io, so writes the view model launched are finished before the next read. The two short tests
 * hand the first catalogue title to the shared favourite and shorter-list checks in SiteJobsTest.
 */
package com.renledor.core.parser

import com.renledor.core.parser.helper.ParserHelper
import com.renledor.core.parser.sites.EnSources
import com.renledor.core.parser.sites.RuSources
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** NineManga's jobs, through ParserHelper and MangaViewModel as the screens call them, against stubs/sites. */
@RunWith(RobolectricTestRunner::class)
class NineMangaRepositoryTest : SiteJobsTest() {
    private val source = RuSources.NINEMANGA_RU
    /**
     * url!! throws while the class is being built if the source has no URL; every address expected
     * below is built from it.
     */
    private val url = source.url!!

    @Test
    fun nineMangaJobs() {
        val repository = ParserHelper.getRepository(url)!!
        val titles = listOf("The Paper Dragon", "Harbor Lights", "The Ghost of Room 9", "Sky Mail", "Iron Chef Academy")
        val catalogue = io { repository.getAllManga(1, url, model, client, null) }
        assertEquals(titles, catalogue.map { it.name })
        // Catalogue links keep the ?waring=1 query, and the English title further down is opened
        // with the same suffix.
        assertEquals("$url/manga/paper-dragon.html?waring=1", catalogue[0].urlManga)
        assertEquals("$url/files/img/paper-dragon.png", catalogue[0].imgUrl)
        // Asking these sites for page 2 gives an empty list, not an error.
        assertTrue(io { repository.getAllManga(2, url, model, client, null) }.isEmpty())

        val updated = io { repository.getNewManga(1, url, model, client, null) }
        // The updates page has its own order, not the catalogue's: the third, fourth and first
        // titles.
        assertEquals(listOf(titles[2], titles[3], titles[0]), updated.map { it.name })
        assertTrue(io { repository.getNewManga(2, url, model, client, null) }.isEmpty())

        // Passing null as the stored details makes this a first read. It also writes the details,
        // which readCurrent confirms below.
        val manga = io { ParserHelper.getCurrentManga(catalogue[0].urlManga, null, url, model, client, null) }!!
        assertEquals(titles[0], manga.fullName)
        assertEquals(
            listOf("Vol.1 Chapter 3: Wet Ink", "Vol.1 Chapter 2: The Scroll", "Vol.1 Chapter 1: First Stroke"),
            manga.chapters.map { it.name }
        )
        assertEquals("$url/chapter/paper-dragon/vol1/3.html", manga.chapters[0].url)
        assertEquals(listOf("Fantasy", "Action"), manga.genre)
        // Author and status keep the site's Russian labels inside the value.
        assertEquals("Автор(ы): Haruto Kono" to "Текущий статус: Ongoing", manga.author to manga.status)
        assertEquals("A calligrapher's apprentice paints a dragon that walks off the scroll and will not go back.", manga.desc)
        val stored = io { model.readCurrent(titles[0], url) }!!
        assertEquals(manga.chapters.map { it.url }, stored.chapters.map { it.url })

        // The list is newest first, so chapters[1] is Chapter 2.
        val pages = io { ParserHelper.getPages(url, manga.chapters[1].url, client, null) }
        assertEquals((1..2).map { "$url/files/pages/paper-dragon/vol1/2/$it.png" }, pages.map { it.url })
        // Each page's referer is its own reader page: page 2 of chapter 2 is 2-2.html.
        assertEquals("$url/chapter/paper-dragon/vol1/2-2.html", pages[1].referer)
        // Fetching the page URL with the same client shows it serves a PNG image.
        assertEquals("image/png", contentType(pages[1].url))

        val found = io { ParserHelper.search(1, "ghost", source, model, client, null) }
        // The result equals the whole catalogue entry, so name, links and source all match.
        assertEquals(listOf(catalogue[2]), found)

        val genres = io { repository.getGenres(client, url, url) }
        assertEquals(7, genres.size)
        val fantasy = genres.single { it.name == "Fantasy" }
        val action = genres.single { it.name == "Action" }
        // One genre matches two titles. Adding a second genre narrows the result to titles that
        // carry both.
        val byFantasy = io { ParserHelper.searchByGenres(listOf(fantasy), 1, source, model, client) }
        assertEquals(listOf(titles[0], titles[3]), byFantasy.map { it.name })
        val byBoth = io { ParserHelper.searchByGenres(listOf(fantasy, action), 1, source, model, client) }
        assertEquals(listOf(titles[0]), byBoth.map { it.name })

        // The English site labels the same details in English.
        val en = EnSources.NINEMANGA_EN.url!!
        // The English title is opened from a link built by hand, not taken from its catalogue.
        val english = io { ParserHelper.getCurrentManga("$en/manga/sky-mail.html?waring=1", null, en, model, client, null) }!!
        assertEquals(listOf("Author(s): Rin Takeda", "Status: Ongoing", "Fantasy", "Slice of Life"), listOf(english.author, english.status) + english.genre)
    }

    @Test
    fun updateCheckCountsNewChaptersOfAFavourite() = checkFavourite(io { ParserHelper.getRepository(url)!!.getAllManga(1, url, model, client, null) }[0], null, 1)

    @Test
    fun fewerChaptersThanStored() = checkFewerChapters(io { ParserHelper.getRepository(url)!!.getAllManga(1, url, model, client, null) }[0], false)
}
