/*
 * Reads one manga site's HTML: catalog pages, title pages, chapter readers, search results and the
 * genre list. Each method downloads a page through HttpHelper, parses it with HtmlParser and picks
 * out elements with CSS selectors, so any change to the site's markup only gives empty strings or
 * empty lists. Listing, search and title methods also write what they parse into the
 * MangaViewModel, which adds or updates AllManga, CurrentManga, favorite and notification rows.
 * Title loading and update checks parse pages the same way, then copy the saved per-chapter new
 * and state flags onto the fresh chapters, counting from the end of both lists. No method here
 * reads its token argument.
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
import okhttp3.OkHttpClient

/**
 * Holds no fields, so the only state a call shares with another is what it writes through the
 * model.
 */
object DesuRepository: MangaRepository {

    override fun getNewManga(
        page: Int,
        source: String,
        mangaViewModel: MangaViewModel,
        client: OkHttpClient,
        token: String?
    ): List<NewManga> {
        // Each child of the member list becomes a NewManga with newChapter fixed at 1, and is also
        // saved as an AllManga. A page without that list gives an empty result and stores nothing.
        val response = HttpHelper.httpGet("$source/manga?page=$page", client, null)
        val doc = HtmlParser.parseHtml(response)
        val elements = doc.selectFirst("ol[class=section memberList]")
        return elements?.children()?.map {
            val name = it.select("div[class=dimmed oTitle]").text()
            // The cover path is the text between the first and last single quote of the inline
            // style, so url('/c/1.jpg') gives source + "/c/1.jpg". If the style has no quote,
            // substringAfter returns the whole style, and that is appended.
            val src = "$source${it.select("span[class=img]").attr("style").substringAfter("'").substringBeforeLast("'")}"
            // The href is joined after "source/", so an empty href leaves just "source/".
            val ref = "$source/"+ it.select("a").attr("href")
            val manga = NewManga(
                name = name,
                imgUrl = src,
                urlManga = ref,
                newChapter = 1,
                source = source
            )
            mangaViewModel.addAllManga(
                AllManga(
                    name = name,
                    imgUrl = src,
                    urlManga = ref,
                    source = source
                )
            )
            manga
        } ?: emptyList()
    }

    override fun getPages(source: String, chapterUrl: String, client: OkHttpClient, token: String?): List<Page> {
        val response = HttpHelper.httpGet(chapterUrl, client, null)
        val doc = HtmlParser.parseHtml(response)
        // Script bodies are read as raw text, because the image list sits inside a Reader.init
        // call and not in the markup.
        val elements = doc.select("script[type=text/javascript]")
        // Every script with Reader.init is parsed; the last one wins
        var pages = emptyList<Page>()
        for (el in elements) {
            val script = el.html()
            if (script.contains("Reader.init")) {
                val start = script.indexOf("Reader.init")
                // From the first Reader.init onward, so dir: and mangaUrl: are read from that
                // call's arguments and not from earlier text.
                val end = script.substring(start)
                // The text read after "dir:" has "https:" put in front of it.
                val dir = "https:${end.getDirOrUrl("dir:")}"
                val manga = end.getDirOrUrl("mangaUrl:")
                // The outer brackets are stripped first, so each inner [...] entry becomes one
                // match. For [["01.jpg",800],["02.jpg",800]] this gives two entries.
                val imgs = Regex("\\[.*?]").findAll(end.substringAfter('[').substringBeforeLast(']')).toList()
                val quoted = Regex("[\"].*?[\"]")
                pages = imgs.map {
                    // The first quoted string in an entry is its file name, so the URL is dir +
                    // mangaUrl + "01.jpg". An entry with no quoted string makes first() throw.
                    val url = "$dir$manga${quoted.findAll(it.value)
                        .first().value
                        .removeSurrounding("\"", "\"")}"
                    // The chapter page is sent as the referer with each image.
                    Page(url = url, referer = chapterUrl)
                }
            }
        }
        return pages
    }

    override fun getCurrentManga(
        urlManga: String,
        manga: CurrentManga?,
        source: String,
        model: MangaViewModel,
        client: OkHttpClient,
        token: String?
    ): CurrentManga {
        val response = HttpHelper.httpGet(urlManga, client, null)
        val doc = HtmlParser.parseHtml(response)
        //title
        val name = doc.select("div[class=titleBar]").select("h1").text()
        // "A / B" becomes "A (" + "B" + ")", that is "A (B)"; a name with no "/ " stays as it is.
        val names = if (name.contains("/ ")) "${name.replace("/ ", "(")})" else name
        //description
        val description = doc.select("div[class=prgrph]").text()
        //genre and status
        val infoHeadEl = doc.selectFirst("div[class=b-entry-info]")
        val info = infoHeadEl?.children()
        // The info block's children are read by position: 0 is stored as author, 2 as status and 3
        // holds the tag list. The ?: fallbacks cover a missing block, but a block with fewer than
        // four children makes get throw.
        val type = info?.get(0)?.text() ?: ""
        val status = info?.get(2)?.text() ?: ""
        val genre = info?.get(3)?.selectFirst("ul[class=tagList]")?.children()?.eachText() ?: emptyList()
        //Chapters
        val chaptersEl = doc.selectFirst("ul[class=chlist]")?.children()
        val chapters = chaptersEl?.map {
            val nameChapter = it.select("a").text()
            // Chapter hrefs are joined after "source/", as catalog links are.
            val urlChapter = "$source/${it.select("a").attr("href")}"
            Chapter(name = nameChapter, url = urlChapter)
        } ?: emptyList()

        // Saved new and state flags are carried over by position counted from the end of both
        // lists, for the chapters both lists hold.
        return if(manga != null) {
            // reversed() gives a new list of the same Chapter objects, so setting fields through
            // it changes the chapters list. With 5 saved and 7 fetched, the last 5 fetched take
            // the saved flags and the first 2 keep their defaults.
            for (i in 0 until minOf(manga.chapters.size, chapters.size)) {
                val boolCh = manga.chapters.reversed()[i].new
                val stateCh = manga.chapters.reversed()[i].state
                chapters.reversed()[i].new = boolCh
                chapters.reversed()[i].state = stateCh
            }
            // Passing the stored id lets updateCurrent replace the existing row; the other branch
            // has no id and inserts a new one.
            CurrentManga(
                id = manga.id,
                desc = description,
                status = status,
                author = type,
                genre = genre,
                chapters = chapters,
                fullName = names,
                source = source
            ).also {
                model.updateCurrent(it)
            }
        } else {
            CurrentManga(
                desc = description,
                status = status,
                author = type,
                genre = genre,
                chapters = chapters,
                fullName = names,
                source = source
            ).also {
                model.addCurrentManga(it)
            }
        }
    }

    /**
     * Parses the page like getCurrentManga, but title and description fall back to "" when their
     * blocks are missing.
     */
    override fun checkUpdate(
        manga: FavoriteManga,
        currentManga: CurrentManga?,
        model: MangaViewModel,
        client: OkHttpClient,
        token: String?
    ) {
        var new = 0
        val response = HttpHelper.httpGet(manga.urlManga, client, null)
        val doc = HtmlParser.parseHtml(response)
        //title
        val name = doc.selectFirst("div[class=titleBar]")?.let {
            val name = it.select("h1").text()
            if (name.contains("/ ")) "${name.replace("/ ", "(")})" else name
        } ?: ""
        //description
        val description = doc.selectFirst("div[class=prgrph]")?.text() ?: ""
        //genre and status
        val infoHeadEl = doc.selectFirst("div[class=b-entry-info]")
        val info = infoHeadEl?.children()
        val type = info?.get(0)?.text() ?: ""
        val status = info?.get(2)?.text() ?: ""
        val genre = info?.get(3)?.selectFirst("ul[class=tagList]")?.children()?.eachText() ?: emptyList()
        //Chapters
        val chaptersEl = doc.selectFirst("ul[class=chlist]")?.children()
        val chapters = chaptersEl?.map {
            val nameChapter = it.select("a").text()
            val urlChapter = "${manga.source}/${it.select("a").attr("href")}"
            Chapter(name = nameChapter, url = urlChapter)
        } ?: emptyList()

        if(currentManga != null) {
            // Only a longer chapter list counts as an update; the same or a smaller count writes
            // nothing at all.
            if(chapters.size > currentManga.chapters.size) {
                new = chapters.size - currentManga.chapters.size
                // All chapters are marked new first, then the loop below restores the stored flags
                // on the older ones. With 10 stored and 13 fetched, new is 3 and only the first 3
                // entries keep new = true.
                for(c in chapters) {
                    c.new = true
                }
                // The bound is the stored count, which is smaller than the fetched count in this
                // branch, so both indexes stay in range.
                for (i in 0 until currentManga.chapters.size) {
                    val boolCh = currentManga.chapters.reversed()[i].new
                    val stateCh = currentManga.chapters.reversed()[i].state
                    chapters.reversed()[i].new = boolCh
                    chapters.reversed()[i].state = stateCh
                }
                //Update current manga
                CurrentManga(
                    id = currentManga.id,
                    desc = description,
                    status = status,
                    author = type,
                    genre = genre,
                    chapters = chapters,
                    fullName = name,
                    source = manga.source
                ).also {
                    model.updateCurrent(it)
                }
                //Update favorite
                FavoriteManga(
                    id = manga.id,
                    press = manga.press,
                    name = manga.name,
                    collection = manga.collection,
                    imgUrl = manga.imgUrl,
                    urlManga = manga.urlManga,
                    newChapter = manga.newChapter + new,
                    source = manga.source
                ).also {
                    model.updateFavManga(it)
                }
                //Notify
                NotifyUpdate(
                    name = manga.name,
                    source = manga.source,
                    number = manga.newChapter + new
                ).also {
                    model.addNotifyUpdate(it)
                }
            }
        } else {
            //Save manga
            CurrentManga(
                desc = description,
                status = status,
                author = type,
                genre = genre,
                chapters = chapters,
                fullName = name,
                source = manga.source
            ).also {
                model.addCurrentManga(it)
            }
        }
    }

    override fun search(
        page: Int,
        query: String,
        source: String,
        model: MangaViewModel,
        client: OkHttpClient,
        token: String?
    ): List<AllManga> {
        val resultList = mutableListOf<AllManga>()
        // The query is URL-encoded and the response is asked for as JSON; the result rows come as
        // HTML in its templateHtml field.
        val url = "$source/manga/search?q=${query.urlEncoded()}&_xfResponseType=json"
        val response = HttpHelper.httpGet(url, client, null)
        val json = HtmlParser.parseJson(response)
        // optString returns "" when the key is absent, so the parse finds no rows and the method
        // returns an empty list.
        val html = json.optString("templateHtml")
        val elements = HtmlParser.toHtml(html)
        elements.select("tr").forEach {
            val title = it.select("th[class=primaryContent]").text()
            // Only rows whose header text exactly equals "Манга" are read; every other result
            // group is skipped.
            if(title.equals("Манга")) {
                val elList = it.selectFirst("ul[class=blockLinksList]")?.children()
                elList?.forEach { element ->
                    val name = element.select("div[class=itemSubTitle]").text()
                    // The "x48" part of the thumbnail path is swapped for "preview", which turns a
                    // small icon path into a cover path.
                    val src = "$source${element.select("img").attr("src").replace("x48", "preview")}"
                    val ref = "$source/"+ element.select("a").attr("href")
                    val manga = AllManga(
                        name = name,
                        imgUrl = src,
                        urlManga = ref,
                        source = source
                    )
                    // Each result is added to the store and the result list before the lookup
                    // below.
                    model.addAllManga(manga)
                    resultList.add(manga)
                    // If mangaSearch finds a row with this name and source, that row is rewritten
                    // under its own id with the fresh links and cover.
                    model.repository.mangaDao.mangaSearch(name, source)?.let { current ->
                        AllManga(
                            id = current.id,
                            name = name,
                            imgUrl = src,
                            urlManga = ref,
                            source = source
                        ).also { updates ->
                            model.updateAllManga(updates)
                        }
                    }
                }
            }
        }
        return resultList
    }

    override fun searchByGenres(
        genres: List<Genres>,
        page: Int,
        source: String,
        model: MangaViewModel,
        client: OkHttpClient
    ): List<AllManga> {
        var genre = ""
        // Each id is put after a comma, so ids "1" and "5" give ",1,5", with a leading comma; an
        // empty list gives "".
        for (g in genres) {
            genre += ",${g.id}"
        }
        val url = "$source/manga/?genres=${genre}&page=$page&_xfResponseType=json"
        val response = HttpHelper.httpGet(url, client, null)
        val json = HtmlParser.parseJson(response)
        val html = json.optString("templateHtml")
        // The catalog list is read from the JSON reply's templateHtml, in the same way as the HTML
        // catalog page.
        val elements = HtmlParser.toHtml(html).selectFirst("ol[class=section memberList]")
        return elements?.children()?.map {
            val name = it.select("div[class=dimmed oTitle]").text()
            val src = "$source${it.select("span[class=img]").attr("style").substringAfter("'").substringBeforeLast("'")}"
            val ref = "$source/"+ it.select("a").attr("href")
            val manga = AllManga(
                name = name,
                imgUrl = src,
                urlManga = ref,
                source = source
            )
            model.addAllManga(manga)
            manga
        } ?: emptyList()
    }

    override fun getAllManga(
        page: Int,
        source: String,
        model: MangaViewModel,
        client: OkHttpClient,
        token: String?
    ): List<AllManga> {
        // Reads the same catalog page and fields as getNewManga, but returns and stores only
        // AllManga rows.
        val url = "$source/manga?page=$page"
        val response = HttpHelper.httpGet(url, client, null)
        val doc = HtmlParser.parseHtml(response)
        val elements = doc.selectFirst("ol[class=section memberList]")
        return elements?.children()?.map {
            val name = it.select("div[class=dimmed oTitle]").text()
            val src = "$source${it.select("span[class=img]").attr("style").substringAfter("'").substringBeforeLast("'")}"
            val ref = "$source/"+ it.select("a").attr("href")
            val manga = AllManga(
                name = name,
                imgUrl = src,
                urlManga = ref,
                source = source
            )
            model.addAllManga(manga)
            manga
        } ?: emptyList()
    }

    override fun getGenres(client: OkHttpClient, source: String, token: String): List<Genres> {
        val url = "$source/manga"
        val response = HttpHelper.httpGet(url, client, null)
        val doc = HtmlParser.parseHtml(response)
        val elements = doc.selectFirst("ul[class=catalog-genres]")?.children()
        return elements?.map {
            // The genre id comes from the checkbox's data-genre attribute, and the name is the
            // whole item's text.
            val id = it.select("input[class=genre-checkbox]").attr("data-genre")
            val name = it.text()
            Genres(id, name)
        } ?: emptyList()
    }
}
