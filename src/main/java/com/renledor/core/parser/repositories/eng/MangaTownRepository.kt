/*
 * Scrapes one manga website into the app's models. Each method builds a URL on the given source
 * base, fetches it through HttpHelper with the caller's OkHttpClient, parses the HTML and reads
 * fields with CSS selectors. checkUpdate and getCurrentManga read title pages the same way through
 * the info and title helpers. The directory, latest and genre-search pages share the
 * ul.manga_pic_list layout. Results are returned and also written through MangaViewModel, so a
 * fetch updates the local store as a side effect; the token argument is never used.
 */
package com.renledor.core.parser.repositories.eng

import android.util.Log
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
import com.renledor.utils.ext.eachTextIf
import com.renledor.utils.ext.parseHtml
import com.renledor.utils.ext.textIf
import io.grpc.internal.LongCounterFactory
import okhttp3.OkHttpClient
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element

/**
 * Holds no state of its own, so its methods can be called in any order; client and model come in
 * with each call.
 */
object MangaTownRepository: MangaRepository {
    /** The rows of a title page's detail list. */
    private fun info(html: Document) = html.selectFirst("div[class=detail_info clearfix]")?.selectFirst("ul")?.children()

    /** A title's name, in lists and details alike: its heading plus the alternative name. */
    private fun title(html: Document, info: List<Element>?) =
        (html.selectFirst("h1.title-top")?.text() ?: "") + " " + info?.textIf(listOf("Alternative Name"), 4)

    /**
     * Reads the favourite's page like getCurrentManga, but writes only when nothing is stored yet
     * or the fetched chapter list is longer; an equal or shorter list leaves everything untouched.
     */
    override fun checkUpdate(
        manga: FavoriteManga, currentManga: CurrentManga?,
        model: MangaViewModel, client: OkHttpClient, token: String?
    ) {
        val html = HttpHelper.httpGet(manga.urlManga, client, null).parseHtml()
        val info = info(html)
        val title = title(html, info)
        val sum = info?.textIf(listOf("Summary"), 3) ?: ""
        val author = info?.textIf(listOf("Author"), 4) ?: ""
        val status = info?.textIf(listOf("Status"), 4) ?: ""
        val genres = info?.eachTextIf(listOf("Genre"), true) ?: listOf()
        val data = ArrayList<Chapter>()
        html.selectFirst("ul.chapter_list")?.children()?.forEach {
            // Chapter links on the page are relative, so the favourite's source is prefixed.
            data.add(Chapter(it.select("a").text(), manga.source + it.select("a").attr("href")))
        }
        if (currentManga == null) model.addCurrentManga(
            CurrentManga(0, sum, author, status, genres, data, title, manga.source)
        )
        else if (data.size > currentManga.chapters.size) {
            // Example: 10 stored chapters and 12 fetched give new = 2, and unreadCount is the
            // favourite's previous newChapter plus 2.
            val new = data.size - currentManga.chapters.size
            val unreadCount = manga.newChapter + new
            // Everything starts flagged new; the loop below then restores flags for chapters
            // already known, so only the extra ones stay new.
            data.forEach {
                it.new = true
            }
            // Pairs are matched from the end of both lists. With 12 fetched and 10 stored, data
            // indices 2 to 11 take the stored flags, while indices 0 and 1 keep new = true.
            for (i in 0 until currentManga.chapters.size) {
                val o = currentManga.chapters.reversed()[i]
                val chapter = data.reversed()[i]
                chapter.new = o.new
                chapter.state = o.state
            }
            model.updateCurrent(CurrentManga(
                currentManga.id, sum, author, status, genres, data, title,
                manga.source))
            // Rebuilds the favourite with the same fields except the unread count.
            model.updateFavManga(FavoriteManga(manga.id, manga.press,
                manga.collection, manga.name, manga.imgUrl, manga.urlManga,
                unreadCount, manga.source))
            model.addNotifyUpdate(NotifyUpdate(name = manga.name,
                source = manga.source, number = unreadCount))
        }
    }

    /**
     * Reads one directory page, "$source/directory/$page.htm". Each entry is stored as it is
     * parsed and is also returned.
     */
    override fun getAllManga(page: Int, source: String, model: MangaViewModel, client: OkHttpClient, token: String?): List<AllManga> {
        val html = HttpHelper
            .httpGet("$source/directory/$page.htm", client, null)
            .parseHtml()
        val data = ArrayList<AllManga>()
        html.selectFirst("ul.manga_pic_list")?.children()?.forEach {
            // Without a p.title the name becomes an empty string rather than skipping the entry.
            val manga = AllManga(name = it.selectFirst("p.title")?.text() ?: "",
                    imgUrl = it.select("img").attr("src"),
                    urlManga = source + it.selectFirst("p.title")?.selectFirst("a")?.attr("href"),
                    source = source)
            model.addAllManga(manga)
            data.add(manga)
        }
        return data
    }

    /**
     * Unlike checkUpdate, this always writes: it updates the row under the stored id when manga is
     * given, otherwise it adds a row with id 0.
     */
    override fun getCurrentManga(url: String, manga: CurrentManga?, source: String, model: MangaViewModel, client: OkHttpClient, token: String?): CurrentManga {
        val html = HttpHelper.httpGet(url, client, null).parseHtml()
        val info = info(html)
        val title = title(html, info)
        val sum = info?.textIf(listOf("Summary"), 3) ?: ""
        val author = info?.textIf(listOf("Author"), 4) ?: ""
        val status = info?.textIf(listOf("Status"), 4) ?: ""
        val genres = info?.eachTextIf(listOf("Genre"), true) ?: listOf()
        val data = ArrayList<Chapter>()
        html.selectFirst("ul.chapter_list")?.children()?.forEach {
            data.add(Chapter(it.select("a").text(), source + it.select("a").attr("href")))
        }
        // Chapters beyond the shorter list keep their default flags.
        return if (manga != null) {
            // Flags are carried over by position from the end, for the chapters both lists hold.
            for (i in 0 until minOf(manga.chapters.size, data.size)) {
                val ch = manga.chapters.reversed()[i]
                val chapter = data.reversed()[i]
                chapter.new = ch.new
                chapter.state = ch.state
            }
            val newManga = CurrentManga(manga.id, sum, author, status,
                genres, data, title, source)
            model.updateCurrent(newManga)
            newManga
        } else {
            val newMangaInfo = CurrentManga(0, sum, author, status, genres,
                data, title, source)
            model.addCurrentManga(newMangaInfo)
            newMangaInfo
        }
    }

    /**
     * Reads the genre selectors from the advanced-search page. Each genre's id is the select
     * element's full name, and the display name is the bracketed part.
     */
    override fun getGenres(client: OkHttpClient, source: String, token: String): List<Genres> {
        val html = HttpHelper.httpGet("$source/advsearch.htm", client, null).parseHtml()
        val elements = html.selectFirst("ul[class=radio genres clearfix]")?.children()
        Log.d("mycall", elements.toString())
        return elements?.map {
            val id = it.select("select").attr("name")
            val name = it.select("select").attr("name")
            // Example: a name of "genres[Action]" gives the id "genres[Action]" and the name
            // "Action".
            Genres(id, name.substringAfter("[").substringBefore("]"))
        } ?: listOf()
    }

    /**
     * Lists the latest page. Each item is returned with newChapter fixed at 1 and is also stored
     * as an AllManga with id 0.
     */
    override fun getNewManga(page: Int, source: String, mangaViewModel: MangaViewModel, client: OkHttpClient, token: String?): List<NewManga> {
        val html = HttpHelper.httpGet("$source/latest/$page.htm", client, null).parseHtml()
        val data = ArrayList<NewManga>()
        html.selectFirst("ul.manga_pic_list")?.children()?.forEach {
            val name = it.selectFirst("p.title")?.text() ?: ""
            val url = source + it.selectFirst("p.title")?.selectFirst("a")?.attr("href")
            val img = it.select("img").attr("src")
            val manga = NewManga(
                name = name,
                imgUrl = img,
                urlManga = url,
                newChapter = 1,
                source = source
            )
            mangaViewModel.addAllManga(AllManga(0, name, img, url, source))
            data.add(manga)
        }
        return data
    }

    /**
     * Costs one request for the chapter page plus one per page option, made one after another.
     * Pages come back in the order of the options.
     */
    override fun getPages(baseUrl: String, pageUrl: String, client: OkHttpClient, token: String?): List<Page> {
        val html = HttpHelper.httpGet(pageUrl, client, null).parseHtml()
        val elements = html.selectFirst("select[onchange=javascript:location.href=this.value;]")?.select("option")
        val data = ArrayList<Page>()
        elements?.forEach {
            // Option values are paths, so they are joined to baseUrl; the joined link also serves
            // as the page's referer.
            val link = baseUrl + it.attr("value")
            val pageHtml = HttpHelper.httpGet(link, client, null).parseHtml()
            data.add(
                Page(
                    referer = link,
                    url = "https:" + pageHtml.selectFirst("img")?.attr("src"))
            )
        }
        return data
    }

    override fun search(page: Int, query: String, source: String, model: MangaViewModel, client: OkHttpClient, token: String?): List<AllManga> {
        val htmlBody = HttpHelper.httpGet("$source/ajax/search/?query=${LongCounterFactory.urlEncoded(query)}", client, null)
            .parseHtml()
        // The response holds an array of quoted manga paths; take the last one and split it
        val list = htmlBody
            .html()
            .substringAfterLast("[")
            .substringBefore("]")
            .replace("\"", "")
            .split(",")
        // Each path costs one request. An empty result splits into one empty string, which is no hit.
        return list.filter { it.isNotEmpty() }.map {
            val html = HttpHelper.httpGet(source+it, client, null).parseHtml()
            // Named as getCurrentManga names the title.
            val title = title(html, info(html))
            val url = source+ it
            val img = html.selectFirst("img")?.attr("src") ?: ""
            val manga = AllManga(
                name = title,
                imgUrl = img,
                urlManga = url,
                source = source
            )
            model.addAllManga(manga)
            // After adding, the row is looked up by title and source. If one is found, it is
            // overwritten with this fetch's image and URL. The returned item keeps the default id.
            val id = model.repository.mangaDao.mangaSearch(title, source)?.id
            if (id != null) model.updateAllManga(AllManga(id, title, img, url, source))
            manga
        }
    }

    /**
     * Parses the same list layout as getAllManga and stores each hit as search does.
     */
    override fun searchByGenres(genres: List<Genres>, page: Int, source: String, model: MangaViewModel, client: OkHttpClient): List<AllManga> {
        var mapQ = ""
        // Example: ids a and b give mapQ "a=1&b=1&", so the URL ends "search?a=1&b=1&&page=2"; no
        // genres give "search?&page=2".
        genres.forEach { mapQ += "${it.id}=1&" }
        val html = HttpHelper.httpGet("$source/search?$mapQ&page=$page", client, null).parseHtml()
        val data = ArrayList<AllManga>()
        html.selectFirst("ul.manga_pic_list")?.children()?.forEach {
            val name = it.selectFirst("p.title")?.text() ?: ""
            val url = source + it.selectFirst("p.title")?.selectFirst("a")?.attr("href")
            val img = it.select("img").attr("src")
            val manga = AllManga(
                name = name,
                imgUrl = img,
                urlManga = url,
                source = source
            )
            model.addAllManga(manga)
            val id = model.repository.mangaDao.mangaSearch(name, source)?.id
            if (id != null) model.updateAllManga(AllManga(id, name, img, url, source))
            data.add(manga)
        }
        return data
    }
}
