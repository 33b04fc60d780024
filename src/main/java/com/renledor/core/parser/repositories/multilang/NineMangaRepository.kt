/*
 * Scrapes one manga website's HTML pages into the app's models and stores the results through
 * MangaViewModel. Each method fetches a URL with HttpHelper.httpGet, parses it with Ints.parseHtml
 * and picks elements by CSS selectors; when the expected list container is absent, the method
 * returns an empty list instead of failing. The listing methods map each row of the direlist list
 * to an AllManga record and save it while reading. checkUpdate and getCurrentManga share one
 * extraction of info items and chapters, then copy per-chapter new and state flags from the stored
 * CurrentManga by position, counted from the oldest chapter.
 */
package com.renledor.core.parser.repositories.multilang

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
import com.renledor.utils.ext.textIf
import com.google.common.primitives.Ints

import io.grpc.internal.LongCounterFactory

import okhttp3.OkHttpClient

/**
 * Holds no state of its own; everything read or written goes through the MangaViewModel passed to
 * each call.
 */
object NineMangaRepository : MangaRepository {

    /**
     * Stores something only when the live page lists more chapters than the stored CurrentManga,
     * so an equal or smaller count writes nothing. With no stored record, it inserts one built
     * from the page, without counting new chapters or sending a notification.
     */
    override fun checkUpdate(manga: FavoriteManga, currentManga: CurrentManga?, mangaViewModel: MangaViewModel, client: OkHttpClient, token: String?) {
        val doc = Ints.parseHtml(HttpHelper.httpGet(manga.urlManga, client, null))
        val elements = doc.selectFirst("ul[class=message]")?.children()
        // The first info item's text becomes fullName of the record; a missing or empty list gives
        // an empty string.
        val elementZero = if (elements.isNullOrEmpty()) null else elements[0]
        val status = elementZero?.text() ?: ""
        // Description text without its b children, passed through removeHtml, keeping what follows
        // the first colon; with no colon, substringAfter returns the whole string.
        val about = LongCounterFactory.removeHtml(doc.select("p[itemprop=description]").not("b").text()).substringAfter(":")
        // Each labelled field is looked up under two label spellings, and a missing list or label
        // yields an empty value.
        val author = if(elements != null) elements.textIf(listOf("Автор", "Author")) ?: "" else ""
        val aboutStatus = if(elements != null) elements.textIf(listOf("статус", "Status")) ?: "" else ""
        val genres = if(elements != null) elements.eachTextIf(listOf("Жанры", "Genre"), true) else listOf()

        var collections = doc.selectFirst("ul[class=sub_vol_ul]")?.children()
        val listChapters = arrayListOf<Chapter>()
        collections?.forEach {
            val name = it.select("a").text()
            val url = it.select("a").attr("href")
            listChapters.add(Chapter(name, url))
        }
        var new = 0
        if(currentManga != null) {
            // Example: 10 stored chapters and 12 on the page give new = 2.
            if (listChapters.size > currentManga.chapters.size){
                new = listChapters.size - currentManga.chapters.size
                // Every chapter is flagged new first; the loop below then overwrites the flags of
                // the 10 entries matched to stored chapters, so only the first 2 entries in page
                // order stay flagged.
                listChapters.forEach { it.new = true }
                // Carry over the stored flags, matching chapters from the oldest one
                for (i in 0 until currentManga.chapters.size) {
                    val chapter = currentManga.chapters.reversed()[i]
                    val chapter2 = listChapters.reversed()[i]
                    chapter2.new = chapter.new
                    chapter2.state = chapter.state
                }
                // Replaces the stored record under its existing id with the freshly scraped fields
                // and merged chapters.
                mangaViewModel.updateCurrent(
                    CurrentManga(
                        currentManga.id,
                        about,
                        author,
                        aboutStatus,
                        genres,
                        listChapters,
                        status,
                        manga.source
                    )
                )
                // The unread counter accumulates across checks: a favourite showing 3 with 2 new
                // chapters becomes 5, and the same total goes into the notification below.
                mangaViewModel.updateFavManga(
                    FavoriteManga(
                        manga.id,
                        manga.press,
                        manga.collection,
                        manga.name,
                        manga.imgUrl,
                        manga.urlManga,
                        manga.newChapter + new,
                        manga.source
                    )
                )
                mangaViewModel.addNotifyUpdate(
                    NotifyUpdate(
                        name = manga.name,
                        source = manga.source,
                        number = manga.newChapter + new
                    )
                )
            }
        } else {
            mangaViewModel.addCurrentManga(
                CurrentManga(
                    desc = about,
                    author = author,
                    status = aboutStatus,
                    genre = genres,
                    chapters = listChapters,
                    fullName = status,
                    source = manga.source
                )
            )
        }
    }
    /**
     * Reads catalogue page index_N.html for the given page number and returns its rows in page
     * order, saving each one as it is read.
     */
    override fun getAllManga(page: Int, source: String, mangaViewModel: MangaViewModel, client: OkHttpClient, token: String?): List<AllManga> {
        val doc = Ints.parseHtml(HttpHelper.httpGet("$source/category/index_${page}.html", client, null))
        val elements = doc.selectFirst("ul[class=direlist]")?.children() ?: return emptyList()
        val list = arrayListOf<AllManga>()
        for(element in elements) {
            val name = element.selectFirst("a[class=bookname]")?.text() ?: ""
            // The link gets the waring=1 query appended; a row without the bookname anchor gets an
            // empty name and URL but is still stored and returned.
            val url = element.selectFirst("a[class=bookname]")?.attr("href")?.let { "$it?waring=1" } ?: ""
            val urlImg = element.select("img").attr("src")
            val manga = AllManga(
                name = name,
                urlManga = url,
                imgUrl = urlImg,
                source = source,
            )
            mangaViewModel.addAllManga(manga)
            list.add(manga)
        }
        return list
    }

    /**
     * Unlike checkUpdate, this always writes: it updates the stored record when one is given,
     * inserts otherwise, and returns the record it built. The locals status and aboutStatus swap
     * roles compared with checkUpdate, but the same fields end up filled.
     */
    override fun getCurrentManga(url: String, current: CurrentManga?, source: String, mangaViewModel: MangaViewModel, client: OkHttpClient, token: String?): CurrentManga {
        val doc = Ints.parseHtml(HttpHelper.httpGet(url, client, null))
        val elements = doc.selectFirst("ul[class=message]")?.children()
        val elementZero = if (elements.isNullOrEmpty()) null else elements[0]
        val aboutStatus = elementZero?.text() ?: ""
        val about = LongCounterFactory.removeHtml(doc.select("p[itemprop=description]").not("b").text()).substringAfter(":")
        val author = if(elements != null) elements.textIf(listOf("Автор", "Author")) ?: "" else ""
        val status = if(elements != null) elements.textIf(listOf("статус", "Status")) ?: "" else ""
        val genres = if(elements != null) elements.eachTextIf(listOf("Жанры", "Genre"), true) else listOf()
        var collections = doc.selectFirst("ul[class=sub_vol_ul]")?.children()
        val listChapters = arrayListOf<Chapter>()
        collections?.forEach {
            val name = it.select("a").text()
            val url = it.select("a").attr("href")
            listChapters.add(Chapter(name, url))
        }
        var manga: CurrentManga
        if(current != null) {
            // Carry over the stored flags, matching chapters from the oldest one
            for (i in 0 until minOf(current.chapters.size, listChapters.size)) {
                val chapter = current.chapters.reversed()[i]
                val chapter2 = listChapters.reversed()[i]
                chapter2.new = chapter.new
                chapter2.state = chapter.state
            }
            manga = CurrentManga(
                current.id,
                about,
                author,
                status,
                genres,
                listChapters,
                aboutStatus,
                source
            )
            mangaViewModel.updateCurrent(manga)
        } else {
            manga = CurrentManga(
                desc = about,
                author = author,
                status = status,
                genre = genres,
                chapters = listChapters,
                fullName = aboutStatus,
                source = source
            )
            mangaViewModel.addCurrentManga(manga)
        }
        return manga
    }

    /**
     * Builds the genre list from the search page's option box, taking each item's cate_id
     * attribute as the id; searchByGenres later sends these ids back in category_id.
     */
    override fun getGenres(client: OkHttpClient, url: String, token: String): List<Genres> {
        val elements = Ints.parseHtml(HttpHelper.httpGet("$url/search", client, null)).selectFirst("div[class=optionbox]")?.selectFirst("ul")?.children() ?: return emptyList()
        val list = arrayListOf<Genres>()
        for(element in elements) {
            val id = element.attr("cate_id")
            val name = element.text()
            list.add(Genres(id = id, name = name))
        }
        return list
    }

    /**
     * Returns NewManga entries whose newChapter is always 1, while storing each row as a plain
     * AllManga with the same name, link and image.
     */
    override fun getNewManga(page: Int, url: String, mangaViewModel: MangaViewModel, client: OkHttpClient, token: String?): List<NewManga> {
        val doc = Ints.parseHtml(HttpHelper.httpGet("$url/list/New-Update/?page=$page", client, null))
        // ul.direlist matches a list whose class list contains direlist, whereas the other listing
        // methods require the class attribute to equal it exactly.
        val elements = doc.selectFirst("ul.direlist")?.children() ?: return emptyList()
        val list = arrayListOf<NewManga>()
        for(element in elements) {
            val name = element.selectFirst("a[class=bookname]")?.text() ?: ""
            val urlManga = element.selectFirst("a[class=bookname]")?.attr("href")?.let { "$it?waring=1" } ?: ""
            val urlImg = element.select("img").attr("src")
            val newManga = NewManga(
                name = name,
                urlManga = urlManga,
                imgUrl = urlImg,
                newChapter = 1,
                source = url
            )
            mangaViewModel.addAllManga(
                AllManga(
                    name = name,
                    urlManga = urlManga,
                    imgUrl = urlImg,
                    source = url
                )
            )
            list.add(newManga)
        }
        return list
    }

    /**
     * The chapter page's select with id page lists one option per page, whose value is a path
     * appended to source; each page is fetched separately, so a chapter of N pages costs N + 1
     * requests.
     */
    override fun getPages(source: String, url: String, client: OkHttpClient, token: String?): List<Page> {
        val doc = Ints.parseHtml(HttpHelper.httpGet(url, client, null))
        val elements = doc.getElementById("page")?.select("option") ?: return emptyList()
        val list = arrayListOf<Page>()
        for(element in elements) {
            val url = "$source${element.attr("value")}"
            // The image URL comes from the pic_download link; if that link is missing, the Page
            // gets an empty url but still keeps its referer.
            val imgUrl = Ints.parseHtml(HttpHelper.httpGet(url, client, null))
                .selectFirst("a[class=pic_download]")?.attr("href") ?: ""
            list.add(
                Page(
                    url = imgUrl,
                    referer = url
                )
            )
        }
        return list
    }

    /**
     * The query is URL-encoded by LongCounterFactory.urlEncoded before it is put into the wd
     * parameter; the page number is passed unchanged.
     */
    override fun search(page: Int, query: String, url: String, mangaViewModel: MangaViewModel, client: OkHttpClient, token: String?): List<AllManga> {
        val doc = Ints.parseHtml(HttpHelper.httpGet("$url/search/?wd=${LongCounterFactory.urlEncoded(query)}&page=$page", client, null))
        val elements = doc.selectFirst("ul[class=direlist]")?.children() ?: return emptyList()
        val list = arrayListOf<AllManga>()
        for(element in elements) {
            val name = element.selectFirst("a[class=bookname]")?.text() ?: ""
            val urlManga = element.selectFirst("a[class=bookname]")?.attr("href")?.let { "$it?waring=1" } ?: ""
            val urlImg = element.select("img").attr("src")
            val manga = AllManga(
                name = name,
                urlManga = urlManga,
                imgUrl = urlImg,
                source = url
            )
            mangaViewModel.addAllManga(manga)
            // The row stored just above is looked up by name and source, and updated through its
            // id so an existing record gets the current link and image.
            val mangaS = mangaViewModel.repository.mangaDao.mangaSearch(name, url)
            val mangaId = mangaS?.id
            if (mangaId != null) {
                mangaViewModel.updateAllManga(
                    AllManga(
                        id = mangaId,
                        name = name,
                        urlManga = urlManga,
                        imgUrl = urlImg,
                        source = url
                    )
                )
            }
            // The returned item is the object built before the lookup, so it carries no database
            // id.
            list.add(manga)
        }
        return list
    }

    /**
     * Rows are handled exactly as in search; only the request differs.
     */
    override fun searchByGenres(genres: List<Genres>, page: Int, url: String, mangaViewModel: MangaViewModel, client: OkHttpClient): List<AllManga> {
        var genresIds = ""
        // Ids are joined with a trailing comma: ids 3 and 7 give "3,7,", and an empty genre list
        // sends an empty category_id.
        genres.forEach { genresIds += "${it.id}," }
        val doc = Ints.parseHtml(HttpHelper.httpGet("$url/search/?category_id=$genresIds&page=$page", client, null))
        val elements = doc.selectFirst("ul[class=direlist]")?.children() ?: return emptyList()
        val list = arrayListOf<AllManga>()
        for(element in elements) {
            val name = element.selectFirst("a[class=bookname]")?.text() ?: ""
            val urlManga = element.selectFirst("a[class=bookname]")?.attr("href")?.let { "$it?waring=1" } ?: ""
            val urlImg = element.select("img").attr("src")
            val manga = AllManga(
                name = name,
                urlManga = urlManga,
                imgUrl = urlImg,
                source = url
            )
            mangaViewModel.addAllManga(manga)
            // Same lookup by name and source as in search, refreshing the stored row's link and
            // image through its id.
            val mangaS = mangaViewModel.repository.mangaDao.mangaSearch(name, url)
            val mangaId = mangaS?.id
            if (mangaId != null) {
                mangaViewModel.updateAllManga(
                    AllManga(
                        id = mangaId,
                        name = name,
                        urlManga = urlManga,
                        imgUrl = urlImg,
                        source = url
                    )
                )
            }
            list.add(manga)        }
        return list
    }
}
