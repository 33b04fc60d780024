/*
 * Scrapes one manga website with Jsoup and turns its HTML into the app's database models. Each
 * method downloads a page through HttpHelper.httpGet with the given OkHttpClient, picks elements
 * by CSS selectors and builds AllManga, CurrentManga, NewManga, Genres or Page objects. Most
 * methods also write what they build straight into the MangaViewModel. Chapter lists come from
 * "table_cha" tables, skipping the first two rows of each tbody. New/state flags on stored
 * chapters are carried over by lining up the stored and scraped lists from their ends.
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
import com.renledor.utils.ext.eachTextIf
import com.renledor.utils.ext.textIf
import okhttp3.OkHttpClient
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.select.Elements

object ChanRepository : MangaRepository {

    override fun checkUpdate(
        manga: FavoriteManga,
        currentManga: CurrentManga?,
        vm: MangaViewModel,
        client: OkHttpClient,
        token: String?
    ) {
        val chapters: ArrayList<Chapter>
        val document: Document = Jsoup.parse(HttpHelper.httpGet(manga.urlManga, client))
        // Round brackets in the heading become square brackets, the same as in getCurrentManga, so
        // stored titles stay consistent.
        val title: String = document.select("h1").text().replace("(", "[").replace(")", "]")
        val description: String = document.select("div[id=description]").text()
        val info: Elements? = document.selectFirst("tbody")?.children()
        val author: String = info?.textIf(listOf("Автор"), 2) ?: ""
        val status: String = info?.textIf(listOf("Статус"), 2) ?: ""
        val genres: List<String> = info?.eachTextIf(listOf("Тэги"), false) ?: listOf()
        chapters = arrayListOf()
        document.select("table[class=table_cha]").forEach {
            // The first two rows of each tbody are dropped; only the rows after them become
            // chapters, each with a URL of manga.source plus the link href.
            it.selectFirst("tbody")?.children()?.drop(2)?.forEach { i ->
                chapters.add(
                    Chapter(
                        i.select("a").text().replace("&nbsp;&nbsp;", " "),
                        manga.source + i.select("a").attr("href")
                    )
                )
            }
        }
        if (currentManga != null) {
            // Stored data is changed only when the scraped list is longer. An equal or shorter
            // list leaves the record, the favourite and the notifications untouched.
            if (chapters.size > currentManga.chapters.size) {
                val countNewChapters: Int = chapters.size - currentManga.chapters.size
                // map is used only for its side effect: every chapter is first marked new, then
                // the loop below restores flags for chapters that were already stored.
                chapters.map { it.new = true }
                // Both lists are walked from their ends. With 10 stored and 13 scraped chapters,
                // countNewChapters is 3. The last 10 scraped entries take the stored new/state
                // values, and the first 3 keep new = true.
                for (i in 0 until currentManga.chapters.size) {
                    val currentChapter = currentManga.chapters.reversed()[i]
                    val newChapter = chapters.reversed()[i]
                    newChapter.new = currentChapter.new
                    newChapter.state = currentChapter.state
                }
                // The stored id is reused so updateCurrent replaces the existing record instead of
                // adding one.
                vm.updateCurrent(
                    CurrentManga(
                        id = currentManga.id,
                        desc = description,
                        author = author,
                        status = status,
                        genre = genres,
                        chapters = chapters,
                        fullName = title,
                        source = manga.source
                    )
                )
                // All favourite fields are copied unchanged except newChapter, which grows by the
                // count of added chapters, for example 2 + 3 = 5.
                vm.updateFavManga(
                    FavoriteManga(manga.id, manga.press, manga.collection, manga.name, manga.imgUrl, manga.urlManga, manga.newChapter + countNewChapters, manga.source)
                )
                vm.addNotifyUpdate(
                    NotifyUpdate(name = manga.name, source = manga.source, number = manga.newChapter + countNewChapters)
                )
            }
        } else {
            // With no stored record, the scraped data is saved as a fresh CurrentManga, and no
            // notification or counter change is made.
            vm.addCurrentManga(
                CurrentManga(
                    desc = description, author = author, status = status,
                    genre = genres, chapters = chapters, fullName = title, source = manga.source
                )
            )
        }
    }

    /**
     * The offset assumes 20 titles per page: page 1 gives offset 0, page 3 gives 40. Names are cut
     * at " (", and "_blur" is removed from image URLs.
     */
    override fun getAllManga(page: Int, link: String, vm: MangaViewModel, client: OkHttpClient, token: String?): List<AllManga> =
        Jsoup.parse(HttpHelper.httpGet("$link/mostfavorites?offset=${page*20-20}", client))
            .select("div[class=content_row]").map {
                AllManga(
                    name = it.select("h2").text().substringBefore(" ("),
                    urlManga = "$link${it.select("h2").select("a").attr("href")}",
                    imgUrl = it.selectFirst("img")?.attr("src")?.replace("_blur", "") ?: "",
                    source = link
                )
            }.map {
                // This second map only stores each item in the view model and returns it
                // unchanged.
                vm.addAllManga(it)
                it
            }

    override fun getCurrentManga(url: String, currentManga: CurrentManga?, source: String, vm: MangaViewModel, client: OkHttpClient, token: String?): CurrentManga {
        val document: Document = Jsoup.parse(HttpHelper.httpGet(url, client))
        val title = document.select("h1").text().replace("(", "[").replace(")", "]")
        val description = document.select("div[id=description]").not("a").text()
        val taInfoWrap = document.selectFirst("div[id=info_wrap]")
        // If info_wrap has no tbody, the direct children of info_wrap are searched for the author,
        // status and tag rows instead.
        val info = taInfoWrap?.selectFirst("tbody")?.children()
            ?: document.selectFirst("div[id=info_wrap]")?.children()
        val author = info?.textIf(listOf("Автор"), 2) ?: ""
        val status = info?.textIf(listOf("Статус"), 2) ?: ""
        val genres = info?.eachTextIf(listOf("Тэги"), false) ?: listOf()
        val chapters: ArrayList<Chapter> = arrayListOf()

        val single = document.select("table[class=table_cha]")

        // No chapter table: the title is a single-chapter work
        if (single.isEmpty()) {
            // The single chapter uses the heading as its name and the href of the link in the last
            // child of div.extaraNavi as its URL.
            val singleUrl = document.selectFirst("div[class=extaraNavi]")?.children()?.last()?.select("a")?.attr("href")
            chapters.add(
                Chapter(
                    title, "${source}$singleUrl"
                )
            )
        }
        single.forEach {
            it.selectFirst("tbody")?.children()?.drop(2)?.forEach { i ->
                chapters.add(
                    Chapter(
                        i.select("a").text().replace("&nbsp;&nbsp;", " "),
                        "$source${i.select("a").attr("href")}"
                    )
                )
            }
        }

        val manga: CurrentManga
        if (currentManga != null) {
            // Unlike checkUpdate, flags are copied over the shorter of the two lengths, and the
            // record is always saved, even when the chapter count did not change.
            for (i in 0 until minOf(currentManga.chapters.size, chapters.size)) {
                val currentChapter = currentManga.chapters.reversed()[i]
                val newChapter = chapters.reversed()[i]
                newChapter.new = currentChapter.new
                newChapter.state = currentChapter.state
            }
            // The stored id is kept so updateCurrent targets the existing row.
            manga = CurrentManga(currentManga.id, description, author, status, genres, chapters, title, source)
            vm.updateCurrent(manga)
        } else {
            manga = CurrentManga(
                desc = description, author = author, status = status,
                genre = genres, chapters = chapters, fullName = title, source = source
            )
            vm.addCurrentManga(manga)
        }
        return manga
    }

    /**
     * Each genre uses the text of the last link in a sidetag item. The id swaps spaces for
     * underscores ("a b" becomes "a_b"), the form searchByGenres puts into its URL path.
     */
    override fun getGenres(client: OkHttpClient, link: String, token: String): List<Genres> =
        Jsoup.parse(HttpHelper.httpGet("$link/catalog", client))
            .select("li[class=sidetag]")
            .map {
                Genres(
                    id = it.select("a").last()?.text()?.replace(" ", "_") ?: "",
                    name = it.select("a").last()?.text() ?: ""
                )
            }

    override fun getNewManga(page: Int, link: String, vm: MangaViewModel, client: OkHttpClient, token: String?): List<NewManga> {
        val document: Document = Jsoup.parse(HttpHelper.httpGet(link, client))
        // New releases are read from the news list inside the last main_fon block on the start
        // page.
        val ul = document.select("div[class=main_fon]").last()?.selectFirst("ul[class=area_rightNews linkStyle]")
        val namesList: MutableList<String> = mutableListOf()
        val finalList: MutableList<Element> = mutableListOf()
        // Titles are deduplicated by link text, keeping each one's first li. An li without a link
        // maps to the string "null", so all such items collapse into one.
        return ul?.select("li")?.let { list ->
            // Keep only the first entry for each title
            list.map { ee -> ee.selectFirst("a")?.text().toString() }.forEachIndexed { index, s ->
                if (!namesList.contains(s)) {
                    namesList.add(s)
                    finalList.add(list[index])
                }
            }
            finalList
        }?.map {
            val title = it.selectFirst("a")?.text() ?: ""
            val href = "$link${it.selectFirst("a")?.attr("href")}"
            // One extra request is made per unique title, to read its cover image from img#cover
            // on the title page.
            val imgUrl = Jsoup.parse(HttpHelper.httpGet(href, client)).select("img[id=cover]").attr("src")
            // The count is how many li entries share this title's link text, so a title listed
            // three times gets newChapter = 3. ul is non-null here because this runs inside the
            // ul?.let chain.
            val count = ul!!.select("li").filter { ff -> ff.selectFirst("a")?.text() == it.selectFirst("a")?.text() }.size
            // Each entry is also stored as an AllManga built from the same name, image and URL.
            NewManga(
                name = title,
                imgUrl = imgUrl,
                urlManga = href,
                newChapter = count,
                source = link
            ).apply { vm.addAllManga(
                AllManga(
                name = title,
                imgUrl = imgUrl,
                urlManga = href,
                source = link
            )
            ) }
        } ?: listOf()
    }

    override fun getPages(source: String, url: String, client: OkHttpClient, token: String?): List<Page> {
        val scripts: Elements = Jsoup.parse(HttpHelper.httpGet(url, client)).select("script")
        var pages: List<Page> = listOf()
        scripts.forEach {
            val html = it.html()
            // Page images are listed in the "fullimg" array of an inline script
            if (html.contains("fullimg")) {
                // The text between the first '[' after the first "fullimg" and the next ']' is
                // split on commas into image URL chunks.
                val fullimg = html.substring(html.indexOf("fullimg")).substringAfter('[').substringBefore("]")
                val chuncked = fullimg.split(",")
                val guess = mutableListOf<String>()
                // guess is a copy so entries can be removed while chuncked is iterated. Each blank
                // chunk removes one equal entry, so all blanks go, such as the empty string after
                // a trailing comma.
                guess.addAll(chuncked)
                chuncked.forEach { line ->
                    if (line.isBlank()) {
                        guess.remove(line)
                    }
                }
                pages = guess.map { line ->
                    val cleanUrl = line.replace("\"", "").replace("'", "").replace(" ", "")
                    Page(url = cleanUrl, referer = url)
                }
            }
        }
        // If several scripts contain "fullimg", the last one wins; if none do, the list is empty.
        return pages
    }

    /**
     * Unlike the catalogue methods, the page number is passed as search_start directly, with no
     * offset arithmetic.
     */
    override fun search(page: Int, titleName: String, link: String, vm: MangaViewModel, client: OkHttpClient, token: String?): List<AllManga> =
        Jsoup.parse(HttpHelper.httpGet(
            "$link/index.php?do=search&subaction=search&search_start=$page&story=${titleName.urlEncoded()}", client
        ))
            .select("div[class=content_row]").map {
                AllManga(
                    name = it.select("h2").text().substringBefore(" ("),
                    urlManga = "$link${it.select("h2").select("a").attr("href")}",
                    imgUrl = it.selectFirst("img")?.attr("src")?.replace("_blur", "") ?: "",
                    source = link
                )
            }.also { item ->
                item.forEach {
                    vm.addAllManga(it)
                    // After adding a result, the stored row with the same name and source is
                    // looked up. If one is found, it is rewritten under its own id with the
                    // freshly scraped URL and image.
                    val oldItem = vm.repository.mangaDao.mangaSearch(it.name, link)
                    if(oldItem != null) {
                        vm.updateAllManga(AllManga(
                            id = oldItem.id,
                            name = it.name,
                            imgUrl = it.imgUrl,
                            urlManga = it.urlManga,
                            source = link
                        ))
                    }
                }
            }


    override fun searchByGenres(genres: List<Genres>, page: Int, link: String, vm: MangaViewModel, client: OkHttpClient): List<AllManga> {
        var queryLink = ""
        // Genre ids are joined with '+', and substringBeforeLast drops the trailing one. For ids
        // a_b and c the path is "tags/a_b+c"; an empty list gives "tags/".
        genres.forEach {
            queryLink += "${it.id}+"
        }
        return Jsoup.parse(HttpHelper.httpGet("$link/tags/${queryLink.substringBeforeLast("+")}?offset=${page*20-20}&sort=manga", client))
            .select("div[class=content_row]").map {
                AllManga(
                    name = it.select("h2").text().substringBefore(" ("),
                    urlManga = "$link${it.select("h2").select("a").attr("href")}",
                    imgUrl = it.selectFirst("img")?.attr("src")?.replace("_blur", "") ?: "",
                    source = link
                )
            }.also { item ->
                item.map { vm.addAllManga(it) }
            }
    }
}
