/*
 * Runs each EnSources.MANGATOWN job in the order the screens call them: catalogue, new titles,
 * details, pages, search and genre search. Names join an English and a romanized title, and covers
 * and pages are absolute urls on a static image host. Each page carries its own referer rather
 * than one shared by the chapter. The first catalogue title gives the details, and their second
 * chapter gives the pages. The two short tests hand the first catalogue entry to the inherited
 * checkFavourite and checkFewerChapters.
 */
package com.renledor.core.parser

import com.renledor.core.parser.helper.ParserHelper
import com.renledor.core.parser.sites.EnSources
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** MangaTown's jobs, through ParserHelper and MangaViewModel as the screens call them, against stubs/sites. */
@RunWith(RobolectricTestRunner::class)
class MangaTownRepositoryTest : SiteJobsTest() {
    private val source = EnSources.MANGATOWN
    private val url = source.url!!

    @Test
    fun mangaTownJobs() {
        val repository = ParserHelper.getRepository(url)!!
        val titles = listOf(
            "The Lantern Keeper Touro Mori", "Rooftop Band Okujou Bando", "Frost Mercenary Koori no Youhei",
            "Detective Fox Tantei Kitsune", "Summer Garden Natsu no Niwa"
        )
        val catalogue = io { repository.getAllManga(1, url, model, client, null) }
        assertEquals(titles, catalogue.map { it.name })
        assertEquals("$url/manga/lantern-keeper/", catalogue[0].urlManga)
        // The cover url is absolute on a separate static host.
        assertEquals("https://static.mangatown.com/covers/lantern-keeper.png", catalogue[0].imgUrl)
        assertTrue(io { repository.getAllManga(2, url, model, client, null) }.isEmpty())

        val updated = io { repository.getNewManga(1, url, model, client, null) }
        // Only names are checked: the new-chapters page lists titles[2], titles[0] and titles[3],
        // and has no page 2.
        assertEquals(listOf(titles[2], titles[0], titles[3]), updated.map { it.name })
        assertTrue(io { repository.getNewManga(2, url, model, client, null) }.isEmpty())

        val manga = io { ParserHelper.getCurrentManga(catalogue[0].urlManga, null, url, model, client, null) }!!
        assertEquals(titles[0], manga.fullName)
        assertEquals(listOf("The Lantern Keeper 3", "The Lantern Keeper 2", "The Lantern Keeper 1"), manga.chapters.map { it.name })
        // Chapter urls are absolute, end with a slash and are listed newest first.
        assertEquals("$url/manga/lantern-keeper/v01/c003/", manga.chapters[0].url)
        assertEquals(listOf("Fantasy", "Drama"), manga.genre)
        // The status row has no space after its colon, unlike the author row.
        assertEquals("Author(s): Yuna Kato" to "Status(s):Ongoing", manga.author to manga.status)
        // The description is also read from the details page.
        assertEquals("In a town lit only by lanterns, a girl inherits the job of keeping every flame alive.", manga.desc)
        val stored = io { model.readCurrent(titles[0], url) }!!
        assertEquals(manga.chapters.map { it.url }, stored.chapters.map { it.url })

        val pages = io { ParserHelper.getPages(url, manga.chapters[1].url, client, null) }
        assertEquals((1..3).map { "https://static.mangatown.com/pages/lantern-keeper/v01/c002/$it.png" }, pages.map { it.url })
        // The first page's referer is the chapter address, the second's is that address plus
        // "2.html".
        assertEquals(listOf(manga.chapters[1].url, "${manga.chapters[1].url}2.html"), pages.take(2).map { it.referer })
        assertEquals("image/png", contentType(pages[2].url))

        // A hit is named as its details are, so a title screen finds them under that name.
        val found = io { ParserHelper.search(1, "fox", source, model, client, null) }
        assertEquals(listOf(titles[3]), found.map { it.name })
        assertEquals(listOf(catalogue[3].urlManga to catalogue[3].imgUrl), found.map { it.urlManga to it.imgUrl })
        // A query with no hits yields an empty list.
        assertTrue(io { ParserHelper.search(1, "nothing", source, model, client, null) }.isEmpty())

        val genres = io { repository.getGenres(client, url, url) }
        assertEquals(7, genres.size)
        val fantasy = genres.single { it.name == "Fantasy" }
        val drama = genres.single { it.name == "Drama" }
        val byFantasy = io { ParserHelper.searchByGenres(listOf(fantasy), 1, source, model, client) }
        // Fantasy covers titles[0] and titles[2]; adding drama leaves only titles[0].
        assertEquals(listOf(titles[0], titles[2]), byFantasy.map { it.name })
        val byBoth = io { ParserHelper.searchByGenres(listOf(fantasy, drama), 1, source, model, client) }
        assertEquals(listOf(titles[0]), byBoth.map { it.name })
    }

    @Test
    fun updateCheckCountsNewChaptersOfAFavourite() = checkFavourite(io { ParserHelper.getRepository(url)!!.getAllManga(1, url, model, client, null) }[0], null, 1)

    @Test
    fun fewerChaptersThanStored() = checkFewerChapters(io { ParserHelper.getRepository(url)!!.getAllManga(1, url, model, client, null) }[0], false)
}
