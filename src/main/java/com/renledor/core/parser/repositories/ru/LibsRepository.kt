/*
 * Fetches pages from one manga site and fills the MangaRepository operations from CSS-selected
 * HTML elements and from JSON assigned to window globals inside script tags. Every method
 * downloads with HttpHelper.httpGet and parses through Ints.parseHtml, except search, which reads
 * a JSON array through Ints.parseJsonArray. checkUpdate and getCurrentManga share one extraction
 * path for description, genres, author, status, subtitle and chapters, then copy each saved
 * chapter's new and state flags onto the fresh list before writing a CurrentManga through
 * MangaViewModel. The listing methods also store each card as an AllManga while building their
 * results. The object keeps no fields, so calls need no particular order.
 */
package com.renledor.core.parser.repositories.ru

import com.renledor.core.db.model.AllManga
import com.renledor.core.db.model.Chapter
import com.renledor.core.db.model.CurrentManga
import com.renledor.core.db.model.FavoriteManga
import com.renledor.core.db.model.NewManga
import com.renledor.core.db.model.NotifyUpdate
import com.renledor.core.db.model.Page
import com.renledor.core.db.viewModel.MangaViewModel
import com.renledor.core.network.HttpHelper
import com.renledor.core.parser.repositories.MangaRepository
import com.renledor.ui.searchActivity.model.Genres
import com.google.common.primitives.Ints

import io.grpc.internal.LongCounterFactory

import okhttp3.OkHttpClient

import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.select.Selector

object LibsRepository : MangaRepository {
    /**
     * Re-scrapes a favourite's detail page. On the first visit it only stores a CurrentManga.
     * Later it writes only when the chapter count grew, which also raises the favourite's counter
     * and queues a NotifyUpdate.
     */
    override fun checkUpdate(
        manga: FavoriteManga,
        current: CurrentManga?,
        mangaViewModel: MangaViewModel,
        client: OkHttpClient,
        token: String?
    ) {
        // The favourite's own urlManga is both the page fetched and the base of every chapter link
        // below.
        val doc = HttpHelper.httpGet(manga.urlManga, client = client).let { Ints.parseHtml(it) }

        // A page without the description block gives an empty description rather than a failure.
        val desc = doc.selectFirst("div[class=media-description__text]")?.text() ?: ""
        // Genres are the texts of every link inside the tags block, in page order.
        val genres = doc.select("div[class=media-tags]").let { element ->
            Selector.select("a", element)
        }.eachText()

        val info = doc.selectFirst("div[class=media-info-list paper]")?.children()
        var author = ""
        var status = ""
        info?.forEach {
            // Only rows titled exactly "Статус перевода" or "Автор" are used, and both stay empty
            // when no row matches. The title text is kept and a colon added: "Автор X" becomes
            // "Автор: X", and the status row gets its colon after the first "а " in the row, which
            // is the end of its title.
            when (it.select("div[class=media-info-list__title]").text()) {
                "Статус перевода" -> status = it.text().replaceFirst("а ", "а: ")
                "Автор" -> author = it.text().replaceFirst(" ", ": ")
            }
        }

        val chaptersElement = ArrayList<Chapter>()
        val script = doc.select("script")
        // Only the first script holding window.__DATA__ is parsed
        for (element in script) {
            // Script tags with no line starting with this prefix are skipped by the continue.
            val line = element.html().lines().firstOrNull {
                it.startsWith("window.__DATA__")
            } ?: continue
            // Everything after the first '=' and before the last ';' is kept, so "window.__DATA__
            // = {...};" yields " {...}" for JSONObject, and '=' inside the JSON itself is
            // untouched.
            val json = line
                .substringAfter('=')
                .substringBeforeLast(';')
            val chapters = JSONObject(json)
                .getJSONObject("chapters")
                .getJSONArray("list")
            for (i in 0 until chapters.length()) {
                val chapter = chapters.getJSONObject(i)
                // For chapter_volume 2 and chapter_number "15.5" the link is urlManga +
                // "/v2/c15.5". The number stays a string, so fractional numbers survive.
                val link =
                    manga.urlManga + "/v${chapter.getInt("chapter_volume")}/c${chapter.getString("chapter_number")}"
                // A blank name, or the literal text "null", falls back to a "Том <volume> Глава
                // <number>" label.
                val name = chapter.getString("chapter_name").let { name ->
                    if (name != "null" && !name.isNullOrBlank()) {
                        name
                    } else {
                        "Том ${chapter.getInt("chapter_volume")} Глава ${
                            chapter.getString(
                                "chapter_number"
                            )
                        }"
                    }
                }
                chaptersElement.add(Chapter(name = name, url = link))
            }
            break
        }

        // All texts inside the name body block are joined and stored as fullName.
        val subtitle = doc.select("div[class=media-name__body]").text()

        // The first record is stored without an id and raises no notification or counter.
        if (current == null) {
            mangaViewModel.addCurrentManga(
                CurrentManga(
                    desc = desc,
                    author = author,
                    status = status,
                    genre = genres,
                    chapters = chaptersElement,
                    source = manga.source,
                    fullName = subtitle
                )
            )
        } else {
            // Entering only when the fetched list is longer guarantees that the index loop below
            // stays inside both lists. With 10 saved and 12 fetched, newChapter is 2.
            if (chaptersElement.size > current.chapters.size) {
                val newChapter = chaptersElement.size - current.chapters.size
                // Every chapter starts marked new. The loop then overwrites the flags on all but
                // the extra ones, so in the 10-versus-12 case only the first 2 fetched entries
                // stay new.
                chaptersElement.forEach {
                    it.new = true
                }
                // Carry the saved state over, matching chapters from the oldest one
                repeat(current.chapters.size) { i ->
                    val currentChapter = current.chapters.reversed()[i]
                    val updatesChapter = chaptersElement.reversed()[i]
                    updatesChapter.new = currentChapter.new
                    updatesChapter.state = currentChapter.state
                }
                mangaViewModel.updateCurrent(
                    CurrentManga(
                        id = current.id,
                        desc = desc,
                        author = author,
                        status = status,
                        genre = genres,
                        chapters = chaptersElement,
                        source = manga.source,
                        fullName = subtitle
                    )
                )
                // The counter accumulates across checks: a favourite already showing 3 with 2 more
                // found is saved as 5, keeping its id and other fields.
                mangaViewModel.updateFavManga(
                    FavoriteManga(
                        id = manga.id,
                        press = manga.press,
                        name = manga.name,
                        imgUrl = manga.imgUrl,
                        urlManga = manga.urlManga,
                        newChapter = manga.newChapter + newChapter,
                        source = manga.source,
                        collection = manga.collection
                    )
                )
                // The notification carries the same cumulative total, 5 in that example, not just
                // the newly found count.
                mangaViewModel.addNotifyUpdate(
                    NotifyUpdate(
                        name = manga.name,
                        source = manga.source,
                        number = manga.newChapter + newChapter
                    )
                )
            }
        }
    }

    /**
     * Returns the cards of one catalogue page, requested as manga-list?page=N.
     */
    override fun getAllManga(
        page: Int,
        source: String,
        mangaViewModel: MangaViewModel,
        client: OkHttpClient,
        token: String?
    ): List<AllManga> {
        val doc = HttpHelper.httpGet("$source/manga-list?page=$page", client = client)
        val responseDoc = Ints.parseHtml(doc)
        // Only the first cards grid is read, and each of its direct children counts as one card. A
        // missing grid gives an empty list.
        val mangasElement = responseDoc.select("div[class=media-cards-grid]").let {
            it.firstOrNull()?.children()
        }
        return mangasElement?.map {
            val name = it.select("h3").text()
            val urlPoster = it.select("a").attr("data-src")
            // Poster and link come from the card's anchors; data-src holds the poster address
            // rather than src.
            val urlManga = it.select("a").attr("href")
            val mangaElement = AllManga(
                name = name,
                imgUrl = urlPoster,
                urlManga = urlManga,
                source = source
            )
            // Each card is saved through the view model as it is mapped, so storing happens even
            // before the list is returned.
            mangaViewModel.addAllManga(mangaElement)
            return@map mangaElement
        } ?: emptyList()
    }

    /**
     * Same extraction as checkUpdate, but it always writes and returns the record, inserting when
     * current is null and otherwise updating under current.id, whether or not the chapter count
     * changed.
     */
    override fun getCurrentManga(
        url: String,
        current: CurrentManga?,
        source: String,
        mangaViewModel: MangaViewModel,
        client: OkHttpClient,
        token: String?
    ): CurrentManga {
        val doc = HttpHelper.httpGet(url, client = client).let { Ints.parseHtml(it) }

        val desc = doc.selectFirst("div[class=media-description__text]")?.text() ?: ""
        val genre = doc.select("div[class=media-tags]").let { element ->
            Selector.select("a", element)
        }.eachText()

        val info = doc.selectFirst("div[class=media-info-list paper]")?.children()
        var author = ""
        var status = ""
        info?.forEach {
            when (it.select("div[class=media-info-list__title]").text()) {
                "Статус перевода" -> status = it.text().replaceFirst("а ", "а: ")
                "Автор" -> author = it.text().replaceFirst(" ", ": ")
            }
        }

        val chaptersElement = ArrayList<Chapter>()
        val script = doc.select("script")
        // Only the first script holding window.__DATA__ is parsed
        for (element in script) {
            val line = element.html().lines().firstOrNull {
                it.startsWith("window.__DATA__")
            } ?: continue
            val json = line
                .substringAfter('=')
                .substringBeforeLast(';')
            val chapters = JSONObject(json)
                .getJSONObject("chapters")
                .getJSONArray("list")
            for (i in 0 until chapters.length()) {
                val chapter = chapters.getJSONObject(i)
                // Chapter links are built from the url argument here rather than from a stored
                // favourite.
                val link =
                    url + "/v${chapter.getInt("chapter_volume")}/c${chapter.getString("chapter_number")}"
                val name = chapter.getString("chapter_name").let { name ->
                    if (name != "null" && !name.isNullOrBlank()) {
                        name
                    } else {
                        "Том ${chapter.getInt("chapter_volume")} Глава ${
                            chapter.getString(
                                "chapter_number"
                            )
                        }"
                    }
                }
                chaptersElement.add(Chapter(name = name, url = link))
            }
            break
        }

        val subtitle = doc.select("div[class=media-name__body]").text()

        return if (current == null) {
            val currentManga = CurrentManga(
                desc = desc,
                author = author,
                status = status,
                genre = genre,
                chapters = chaptersElement,
                source = source,
                fullName = subtitle
            )
            mangaViewModel.addCurrentManga(currentManga)
            currentManga
        } else {
            // Carry the saved state over, matching chapters from the oldest one
            repeat(minOf(current.chapters.size, chaptersElement.size)) { i ->
                val currentChapter = current.chapters.reversed()[i]
                // The copy is bounded by the shorter list, so 8 fetched against 10 saved copies 8
                // pairs, and nothing is copied when either list is empty.
                val updatesChapter = chaptersElement.reversed()[i]
                updatesChapter.new = currentChapter.new
                updatesChapter.state = currentChapter.state
            }
            val currentManga = CurrentManga(
                id = current.id,
                desc = desc,
                author = author,
                status = status,
                genre = genre,
                chapters = chaptersElement,
                source = source,
                fullName = subtitle
            )
            // The returned object is the same one passed to updateCurrent, with the copied flags
            // already on its chapters.
            mangaViewModel.updateCurrent(currentManga)
            currentManga
        }
    }

    /**
     * Reads the filter lists embedded in the catalogue page and returns genres followed by tags in
     * one list, each as an id string and a name.
     */
    override fun getGenres(client: OkHttpClient, source: String, token: String): List<Genres> {
        val genres = arrayListOf<Genres>()
        val responseDoc = HttpHelper.httpGet("$source/manga-list", client = client)
        val doc = Ints.parseHtml(responseDoc)
        val script = doc.select("script")
        // Only the first script holding window.__DATA is parsed
        for (element in script) {
            // This shorter prefix also matches lines starting with window.__DATA__.
            val line = element.html().lines().firstOrNull {
                it.startsWith("window.__DATA")
            } ?: continue
            val json = line
                .substringAfter('=')
                .substringBeforeLast(';')

            // getJSONObject and getJSONArray throw when filters, genres or tags is absent, so all
            // three keys must be present.
            val filters = JSONObject(json).getJSONObject("filters")
            val genresArray = filters.getJSONArray("genres")
            val tagsArray = filters.getJSONArray("tags")

            for (i in 0 until genresArray.length()) {
                val genre = genresArray.getJSONObject(i)
                val id = genre.getString("id")
                val name = genre.getString("name")
                genres.add(Genres(id, name))
            }

            for (i in 0 until tagsArray.length()) {
                val tag = tagsArray.getJSONObject(i)
                val id = tag.getString("id")
                val name = tag.getString("name")
                genres.add(Genres(id, name))
            }

            // After the first matching script, any later scripts are ignored, and a page with none
            // returns an empty list.
            break
        }
        return genres
    }

    override fun getNewManga(
        page: Int,
        source: String,
        mangaViewModel: MangaViewModel,
        client: OkHttpClient,
        token: String?
    ): List<NewManga> {
        // The update feed is read from the source's front page.
        val doc = HttpHelper.httpGet(source, client = client)
        val responseDoc = Ints.parseHtml(doc)
        val news = responseDoc.selectFirst("div[class=updates tabs__content tabs__content_show]")
        return news?.children()?.let {
            // The last child of the active updates tab is not treated as an entry.
            it.dropLast(1)
        }?.map {
            val link = it.select("div[class=updates__left]").let { element ->
                Selector.select("a", element)
            }.attr("href")
            val name = it.select("div[class=updates__header-top]").let { element ->
                Selector.select("a", element)
            }.text()
            val urlPoster =
                it.select("div[class=updates__left]").let { element ->
                    Selector.select("div[class=cover cover_responsive lazyload updates__cover]", element)
                }.attr("data-src")
            // The entry's new-chapter count is the number of chapter blocks listed under it, not a
            // number read from the page.
            val count = it.select("div[class=updates__chapters]").size

            // Each feed entry is also stored as an AllManga, so it can be looked up like a
            // catalogue card.
            mangaViewModel.addAllManga(
                AllManga(
                    name = name,
                    imgUrl = urlPoster,
                    urlManga = link,
                    source = source
                )
            )

            NewManga(
                name = name,
                newChapter = count,
                imgUrl = urlPoster,
                urlManga = link,
                source = source
            )
        } ?: emptyList()
    }

    /**
     * Builds image URLs for one chapter page from the JSON in the element with id "pg" and the
     * window.__info object in a head script.
     */
    override fun getPages(source: String, url: String, client: OkHttpClient, token: String?): List<Page> {
        val doc = HttpHelper.httpGet(url, client).let { Ints.parseHtml(it) }
        val head = doc.head()
        val script = head.select("script")
        val body = doc.body()
        val pagesArr = body.getElementById("pg")
        // The page list is cut with the same after-first-'=' and before-last-';' trimming used for
        // window.__DATA__.
        val pages = pagesArr?.html()?.substringAfter('=')?.substringBeforeLast(';')
        val pagesJsonArray = JSONArray(pages)

        var result = emptyList<Page>()
        // Every matching head script reassigns result, so the last one wins. Without any match the
        // result stays empty.
        script.forEach { element ->
            element.html().trim().let {
                if (it.contains("window.__info")) {
                    val json = JSONObject(
                        it
                            .substringAfter("window.__info")
                            .substringAfter('=')
                            .substringBeforeLast(';')
                    )
                    // The "main" server is used when present; otherwise the server key named by
                    // img.server is looked up in servers.
                    val domainImg = json.getJSONObject("servers").opt("main")?.toString()
                        ?: json.getJSONObject("servers").getString(json.getJSONObject("img").getString("server"))
                    val link = json.getJSONObject("img").getString("url")
                    // Each page URL is domain + img.url + the entry's "u" value, one Page per
                    // entry of pagesJsonArray, each with the chapter page as referer.
                    result = List(pagesJsonArray.length()) { i ->
                        val pageObj = pagesJsonArray.getJSONObject(i)
                        Page(
                            url = domainImg + link + pageObj.getString("u"),
                            referer = url
                        )
                    }
                }
            }
        }
        return result
    }

    /**
     * Asks the site's search endpoint for all matches at once, stores them all, then cuts out the
     * requested page locally.
     */
    override fun search(
        page: Int,
        query: String,
        source: String,
        mangaViewModel: MangaViewModel,
        client: OkHttpClient,
        token: String?
    ): List<AllManga> {
        val dr = HttpHelper.httpGet("$source/search?type=manga&q=${LongCounterFactory.urlEncoded(query)}", client).let {
            Ints.parseJsonArray(it)
        }
        val items = List(dr.length()) { i ->
            val item = dr.getJSONObject(i)
            val name = item.getString("rus_name")
            val cover = item.getJSONObject("covers").getString("default")
            // The manga URL is rebuilt as source + "/" + slug rather than taken from the response.
            val urlManga = source + "/" + item.getString("slug")
            val mangaElement = AllManga(
                name = name,
                imgUrl = cover,
                urlManga = urlManga,
                source = source
            )
            mangaViewModel.addAllManga(allManga = mangaElement)
            // A stored entry found by name and source is rewritten under its existing id, so the
            // row gets the fresh cover and URL.
            mangaViewModel.repository.mangaDao.mangaSearch(name, source)?.let {
                mangaViewModel.updateAllManga(
                    AllManga(
                        id = it.id,
                        name = name,
                        imgUrl = cover,
                        urlManga = urlManga,
                        source = source
                    )
                )
            }
            mangaElement
        }
        // The results are served in pages of 30
        val endIndex = page * 30
        // Pages are one-based: page 2 covers indices 30 to 59. With 75 items that whole range is
        // sliced; with 45 items endIndex 60 exceeds the size and drop(30) returns items 30 to 44.
        val startIndex = endIndex - 30

        return if (endIndex <= items.size) {
            items.slice(startIndex..items.lastIndex.coerceAtMost(endIndex - 1))
        } else {
            items.drop(startIndex)
        }
    }

    /**
     * Requests one catalogue page filtered by every given genre id and stores each card found,
     * like getAllManga.
     */
    override fun searchByGenres(
        genres: List<Genres>,
        page: Int,
        source: String,
        mangaViewModel: MangaViewModel,
        client: OkHttpClient
    ): List<AllManga> {
        val items = arrayListOf<AllManga>()
        var queryParams = ""
        // For ids 5 and 12 the URL ends in "?page=1&genres[include][]=5&genres[include][]=12". An
        // empty list requests the unfiltered page.
        genres.forEach { param ->
            queryParams += "&genres[include][]=${param.id}"
        }

        val res =
            HttpHelper.httpGet("$source/manga-list?page=$page$queryParams", client = client)
        val responseDoc = Ints.parseHtml(res)
        val mangas = responseDoc.select("div[class=media-cards-grid]").let {
            it.firstOrNull()?.children()
        }
        // A page without the cards grid leaves items empty.
        mangas?.forEach {
            val name = it.select("h3").text()
            val cover = it.select("a").attr("data-src")
            val urlManga = it.select("a").attr("href")
            val mangaElement = AllManga(
                name = name,
                imgUrl = cover,
                urlManga = urlManga,
                source = source
            )
            mangaViewModel.addAllManga(mangaElement)
            items.add(mangaElement)
        }
        return items
    }
}
