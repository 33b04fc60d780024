/*
 * Runs the RuSources.REMANGA repository through ParserHelper and MangaViewModel, passing on each
 * call the access token that PreferenceHelper holds for this source name. The main test goes
 * through catalogue, updates, details, pages, text search and genre search, building each step on
 * the links from the one before. An OkHttp interceptor records the Authorization headers that the
 * details read sends. The token getter reads preferences on every use, so a token set partway
 * through the test reaches all later calls. The short tests pass the third catalogue title to the
 * shared favourite and shorter-list checks in SiteJobsTest.
 */
package com.renledor.core.parser

import com.renledor.core.parser.helper.ParserHelper
import com.renledor.core.parser.sites.RuSources
import com.renledor.core.preference.PreferenceHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** ReManga's jobs against the stand-in, with the stored access token passed on as the screens do. */
@RunWith(RobolectricTestRunner::class)
class ReMangaRepositoryTest : SiteJobsTest() {
    private val source = RuSources.REMANGA
    private val url = source.url!!
    /**
     * This is a getter, not a stored value. Before setAccessToken it returns whatever preferences
     * hold, which may be null; afterwards it returns the token that was set.
     */
    private val token: String?
        get() = PreferenceHelper.getAccessToken(RuntimeEnvironment.getApplication(), RuSources.REMANGA.name)

    @Test
    fun reMangaJobs() {
        val repository = ParserHelper.getRepository(url)!!
        val catalogue = io { repository.getAllManga(1, url, model, client, token) }
        assertEquals(
            listOf("Страж лунных врат | Moon Gate Keeper", "Заводная пекарня | Clockwork Bakery", "Тихая гавань | Quiet Harbour"),
            catalogue.map { it.name }
        )
        // Title links are paths under /api/titles rather than site pages. Details and chapters are
        // fetched from these paths.
        assertEquals("$url/api/titles/moon-gate-keeper", catalogue[0].urlManga)
        assertEquals("$url/media/covers/moon-gate-keeper.png", catalogue[0].imgUrl)
        assertTrue(io { repository.getAllManga(2, url, model, client, token) }.isEmpty())

        // The token is set before getNewManga, so the getter supplies it from here on. newChapter
        // then holds each title's count of new chapters, 2 and 1.
        PreferenceHelper.setAccessToken(RuntimeEnvironment.getApplication(), RuSources.REMANGA.name, "t0ken")
        val updated = io { repository.getNewManga(1, url, model, client, token) }
        assertEquals(listOf(catalogue[0].name to 2, catalogue[2].name to 1), updated.map { it.name to it.newChapter })

        val sent = mutableListOf<String?>()
        // A copy of the shared client whose interceptor records each request's Authorization
        // header and then sends the request unchanged.
        val watched = client.newBuilder().addInterceptor { sent.add(it.request().header("Authorization")); it.proceed(it.request()) }.build()
        val manga = io { ParserHelper.getCurrentManga(catalogue[0].urlManga, null, url, model, watched, token) }!!
        // Exactly two requests are made for the details, and each carries the token as a bearer
        // header.
        assertEquals(listOf("bearer t0ken", "bearer t0ken"), sent)
        assertEquals(
            listOf("Глава 5 - Гость без тени", "Глава 4", "Глава 3 - Ключ", "Глава 2 - Храм", "Глава 1 - Полночь"),
            manga.chapters.map { it.name }
        )
        // Chapter links also point into the API, keyed by a number rather than by the title's
        // slug.
        assertEquals("$url/api/titles/chapters/105", manga.chapters[0].url)
        assertTrue(manga.chapters.all { it.free })
        assertEquals(listOf("фэнтези", "боевик", "веб"), manga.genre)
        assertEquals("Переводчик: Полночная команда", manga.author)
        assertEquals("Статус перевода: Продолжается", manga.status)
        assertEquals("Привратник старого храма каждую полночь открывает врата для тех, кто потерял дорогу домой.", manga.desc)
        val stored = io { model.readCurrent(catalogue[0].name, url) }!!
        assertEquals(manga.chapters.map { it.url }, stored.chapters.map { it.url })

        // chapters[1] is chapter 4, the second entry of the newest-first list. Its pages use the
        // chapter's API URL as their referer.
        val pages = io { ParserHelper.getPages(url, manga.chapters[1].url, client, token) }
        assertEquals((1..2).map { "$url/media/pages/moon-gate-keeper/4/$it.png" }, pages.map { it.url })
        assertEquals(manga.chapters[1].url, pages[0].referer)
        assertEquals("image/png", contentType(pages[1].url))

        val found = io { ParserHelper.search(1, "гавань", source, model, client, token) }
        assertEquals(listOf(catalogue[2].name), found.map { it.name })

        // When there is no token, getGenres gets an empty string instead of null.
        val genres = io { repository.getGenres(client, url, token ?: "") }
        assertEquals(7, genres.size)
        val comedy = genres.single { it.name == "комедия" }
        val colour = genres.single { it.name == "в цвете" }
        val fantasy = genres.single { it.name == "фэнтези" }
        assertEquals(listOf(catalogue[0].name), io { ParserHelper.searchByGenres(listOf(fantasy), 1, source, model, client) }.map { it.name })
        // Two genres together return only the one title that carries both.
        assertEquals(listOf(catalogue[1].name), io { ParserHelper.searchByGenres(listOf(comedy, colour), 1, source, model, client) }.map { it.name })
    }

    @Test
    fun updateCheckOnAFavourite() {
        PreferenceHelper.setAccessToken(RuntimeEnvironment.getApplication(), RuSources.REMANGA.name, "t0ken")
        // Index 2 is the third catalogue title. count keeps its default of 0, so the second check
        // must report 1.
        checkFavourite(io { ParserHelper.getRepository(url)!!.getAllManga(1, url, model, client, token) }[2], token)
    }

    @Test
    fun fewerChaptersThanStored() {
        // No token is passed, and checkStores stays true, so checkUpdate must also replace the
        // longer stored list with the fetched one.
        checkFewerChapters(io { ParserHelper.getRepository(url)!!.getAllManga(1, url, model, client, null) }[2])
    }
}
