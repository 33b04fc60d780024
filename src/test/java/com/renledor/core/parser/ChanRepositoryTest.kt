/*
 * Runs each RuSources.MANGACHAN job in the order the screens call them: catalogue pages, the front
 * page of new chapters, a title's details and chapters, a chapter's pages, text search, the genre
 * list and genre search. Results from one job feed the next: the first catalogue title gives the
 * details, and their second chapter gives the pages. Details fetched through
 * ParserHelper.getCurrentManga are also stored, and readCurrent must return the same chapter urls.
 * The two short tests pass the first catalogue entry to the inherited checkFavourite and
 * checkFewerChapters.
 */
package com.renledor.core.parser

import com.renledor.core.parser.helper.ParserHelper
import com.renledor.core.parser.sites.RuSources
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The -chan sites' jobs, through ParserHelper and MangaViewModel as the screens call them, against stubs/sites. */
@RunWith(RobolectricTestRunner::class)
class ChanRepositoryTest : SiteJobsTest() {
    private val source = RuSources.MANGACHAN
    /**
     * !! throws when each test instance is created if this source has no url.
     */
    private val url = source.url!!

    @Test
    fun mangaChanJobs() {
        val repository = ParserHelper.getRepository(url)!!
        val titles = listOf("Школа белого журавля", "Библиотека под дождём", "Соль и мёд", "Стеклянный рыцарь", "Маленькая обсерватория")
        val catalogue = io { repository.getAllManga(1, url, model, client, null) }
        assertEquals(titles, catalogue.map { it.name })
        assertEquals("$url/manga/white-crane-school.html", catalogue[0].urlManga)
        assertEquals("$url/uploads/covers/white-crane-school.png", catalogue[0].imgUrl)
        // Page 2 is past the end of the catalogue, so it comes back empty rather than failing.
        assertTrue(io { repository.getAllManga(2, url, model, client, null) }.isEmpty())

        // The front page lists each new chapter; a title is shown once, with its count.
        val updated = io { repository.getNewManga(1, url, model, client, null) }
        // Grouped in order of first appearance on the front page: titles[0] has two new chapters,
        // the others one each.
        assertEquals(listOf(titles[1] to 1, titles[0] to 2, titles[3] to 1), updated.map { it.name to it.newChapter })
        // The new-chapters entry for titles[0] carries the same cover as its catalogue entry.
        assertEquals(catalogue[0].imgUrl, updated[1].imgUrl)

        val manga = io { ParserHelper.getCurrentManga(catalogue[0].urlManga, null, url, model, client, null) }!!
        assertEquals(titles[0], manga.fullName)
        // Chapters come newest first, so chapters[1] below is chapter 2.
        assertEquals(
            listOf("Том 1 Глава 3 - Стойка журавля", "Том 1 Глава 2 - Утренняя тренировка", "Том 1 Глава 1 - Вступительный экзамен"),
            manga.chapters.map { it.name }
        )
        assertEquals("$url/online/white-crane-school/vol1/3.html", manga.chapters[0].url)
        assertEquals(listOf("боевые искусства", "комедия"), manga.genre)
        // The parser puts "Автор: " before the row's text after ";", the space after it included.
        assertEquals("Автор:  Дайки Окада" to "Статус:  перевод продолжается", manga.author to manga.status)
        val stored = io { model.readCurrent(titles[0], url) }!!
        // getCurrentManga stores the details under the title name and source url, with the same
        // chapter urls.
        assertEquals(manga.chapters.map { it.url }, stored.chapters.map { it.url })

        val pages = io { ParserHelper.getPages(url, manga.chapters[1].url, client, null) }
        assertEquals((1..3).map { "$url/uploads/pages/white-crane-school/vol1/2/$it.png" }, pages.map { it.url })
        // Each page is requested with its chapter's address as referer.
        assertEquals(manga.chapters[1].url, pages[0].referer)
        assertEquals("image/png", contentType(pages[2].url))

        val found = io { ParserHelper.search(1, "библиотека", source, model, client, null) }
        // Compared with the whole catalogue entry, so the hit must match it field by field.
        assertEquals(listOf(catalogue[1]), found)

        val genres = io { repository.getGenres(client, url, url) }
        assertEquals(7, genres.size)
        val martialArts = genres.single { it.name == "боевые искусства" }
        val drama = genres.single { it.name == "драма" }
        val byMartialArts = io { ParserHelper.searchByGenres(listOf(martialArts), 1, source, model, client) }
        // With one genre, the two titles tagged with it come back in catalogue order.
        assertEquals(listOf(titles[0], titles[3]), byMartialArts.map { it.name })
        val byBoth = io { ParserHelper.searchByGenres(listOf(martialArts, drama), 1, source, model, client) }
        // A second genre narrows the result to titles carrying both, so only titles[3] remains.
        assertEquals(listOf(titles[3]), byBoth.map { it.name })
    }

    @Test
    fun updateCheckCountsNewChaptersOfAFavourite() = checkFavourite(io { ParserHelper.getRepository(url)!!.getAllManga(1, url, model, client, null) }[0], null, 1)

    @Test
    fun fewerChaptersThanStored() = checkFewerChapters(io { ParserHelper.getRepository(url)!!.getAllManga(1, url, model, client, null) }[0], false)
}
