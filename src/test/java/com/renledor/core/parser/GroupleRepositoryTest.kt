/*
 * Runs each RuSources.READMANGA job as the screens do, then a full update check on a favourite,
 * and shows that an unknown address has no parser. Title and chapter urls stay relative to the
 * source, while covers and pages come as absolute urls from another host. The update check is
 * first run with no stored details, then against stored details lacking the newest chapter. It
 * must count the new chapters, record a notification and keep the per-chapter state held in the
 * stored details.
 */
package com.renledor.core.parser

import com.renledor.core.db.model.FavoriteManga
import com.renledor.core.parser.helper.ParserHelper
import com.renledor.core.parser.sites.RuSources
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The ReadManga family's jobs, through ParserHelper and MangaViewModel as the screens call them,
 * against the local stand-in for the sites (stubs/sites), which the test run starts.
 */
@RunWith(RobolectricTestRunner::class)
class GroupleRepositoryTest : SiteJobsTest() {
    private val titles = listOf(
        "Сад каменных птиц", "Последний маяк", "Город под снегом",
        "Повар северной башни", "Клинок и чернила", "Тихая станция"
    )
    private val source = RuSources.READMANGA
    private val url = source.url!!

    @Test
    fun readMangaJobs() {
        val repository = ParserHelper.getRepository(url)!!

        val catalogue = io { repository.getAllManga(1, url, model, client, null) }
        assertEquals(titles, catalogue.map { it.name })
        // Title urls are kept relative, while the cover is an absolute url on another host.
        assertEquals("/last-lighthouse", catalogue[1].urlManga)
        assertEquals("https://resrm.rmr.rocks/covers/last-lighthouse.png", catalogue[1].imgUrl)
        assertTrue(io { repository.getAllManga(2, url, model, client, null) }.isEmpty())
        // getAllManga stores every catalogue title under the source url; readAll's order is not
        // checked.
        assertEquals(titles.sorted(), io { model.repository.mangaDao.readAll(url) }.map { it.name }.sorted())

        val updated = io { repository.getNewManga(1, url, model, client, null) }
        // Each title appears once with its count of new chapters, in the page's order rather than
        // the catalogue's.
        assertEquals(
            listOf("Сад каменных птиц" to 3, "Повар северной башни" to 1, "Последний маяк" to 1, "Город под снегом" to 2),
            updated.map { it.name to it.newChapter }
        )

        val manga = io { ParserHelper.getCurrentManga(catalogue[0].urlManga, null, url, model, client, null) }!!
        assertEquals(
            listOf("Том 1. Глава 4 - Пустое гнездо", "Том 1. Глава 3 - Следы на инее", "Том 1. Глава 2 - Ночной обход", "Том 1. Глава 1 - Садовница"),
            manga.chapters.map { it.name }
        )
        // Chapter urls are relative too, newest first.
        assertEquals("/stone-bird-garden/vol1/4", manga.chapters[0].url)
        assertEquals(listOf("драма", "мистика", "фэнтези"), manga.genre)
        assertEquals("Автор: Аяко Мори", manga.author)
        assertEquals("Перевод: продолжается", manga.status)
        val stored = io { model.readCurrent(catalogue[0].name, url) }!!
        assertEquals(manga.chapters.map { it.url }, stored.chapters.map { it.url })

        val pages = io { ParserHelper.getPages(url, manga.chapters[1].url, client, null) }
        // Chapter 3, the second-newest, has two pages on the image host.
        assertEquals((1..2).map { "https://resrm.rmr.rocks/pages/stone-bird-garden/vol1/3/$it.png" }, pages.map { it.url })
        // The referer is the source url plus the chapter path with ?mtr=1, not the bare relative
        // chapter url.
        assertEquals("$url/stone-bird-garden/vol1/3?mtr=1", pages[0].referer)
        assertEquals("image/png", contentType(pages[1].url))

        val found = io { ParserHelper.search(1, "маяк", source, model, client, null) }
        // Only the name is compared here.
        assertEquals(listOf("Последний маяк"), found.map { it.name })

        val genres = io { repository.getGenres(client, url, url) }
        assertEquals(8, genres.size)
        val adventure = genres.single { it.name == "приключения" }
        val drama = genres.single { it.name == "драма" }
        val byAdventure = io { ParserHelper.searchByGenres(listOf(adventure), 1, source, model, client) }
        // Adventure alone matches three titles; with drama added, only the one carrying both
        // stays.
        assertEquals(listOf("Последний маяк", "Повар северной башни", "Клинок и чернила"), byAdventure.map { it.name })
        val byBoth = io { ParserHelper.searchByGenres(listOf(adventure, drama), 1, source, model, client) }
        assertEquals(listOf("Последний маяк"), byBoth.map { it.name })
    }

    @Test
    fun updateCheckCountsNewChaptersOfAFavourite() {
        val title = io { ParserHelper.getRepository(url)!!.getAllManga(1, url, model, client, null) }[0]
        // A favourite in the collection "Читаю" built from the first catalogue title.
        io { model.addFavManga(FavoriteManga(0, false, "Читаю", title.name, title.imgUrl, title.urlManga, 1, url)) }
        val favourite = io { model.repository.mangaDao.readFav() }.single()
        // As UpdateService does: the stored details are looked up under the favourite's name.
        val current = io { model.readCurrent(favourite.name, favourite.source) }
        // This test never fetched details for the title, so there is nothing to compare against.
        assertNull(current)

        io { ParserHelper.checkUpdate(favourite, current, model, client, null) }

        // With no stored details, all four chapters count as new: the favourite's count and the
        // single notification both become 4.
        assertEquals(4, io { model.repository.mangaDao.readFav() }.single().newChapter)
        val notify = io { model.repository.mangaDao.readNotifyUpdate() }.single()
        assertEquals(title.name to 4, notify.name to notify.number)

        // Stored details that lack the newest chapter: the check counts the one that appeared.
        val stored = io { model.readCurrent(favourite.name, url) }!!
        // Mutates the chapter objects in place, so the copy below carries these flags.
        stored.chapters.forEach { it.new = false }
        // The oldest chapter gets state true, to be checked below for surviving the update.
        stored.chapters.last().state = true
        // drop(1) removes the newest chapter, since chapters are newest first, leaving three
        // stored.
        io { model.updateCurrent(stored.copy(chapters = stored.chapters.drop(1))) }
        io { ParserHelper.checkUpdate(model.repository.mangaDao.readFav().single(), model.readCurrent(favourite.name, url), model, client, null) }

        // One chapter appeared beyond the stored three, so the count goes from 4 to 5 and the
        // notification number follows.
        assertEquals(5, io { model.repository.mangaDao.readFav() }.single().newChapter)
        assertEquals(5, io { model.repository.mangaDao.readNotifyUpdate() }.single().number)
        val chapters = io { model.readCurrent(favourite.name, url) }!!.chapters
        // Only the newest chapter is flagged new, and the oldest keeps the state true it had in
        // the stored details.
        assertEquals(listOf(true, false, false, false), chapters.map { it.new })
        assertEquals(listOf(false, false, false, true), chapters.map { it.state })
    }

    @Test
    fun unknownSourceHasNoParser() {
        assertNull(ParserHelper.getRepository("https://example.org"))
        // For an unknown address getPages returns an empty list instead of throwing.
        assertTrue(ParserHelper.getPages("https://example.org", "/a/vol1/1", client, null).isEmpty())
    }

    @Test
    fun fewerChaptersThanStored() = checkFewerChapters(io { ParserHelper.getRepository(url)!!.getAllManga(1, url, model, client, null) }[0], false)
}
