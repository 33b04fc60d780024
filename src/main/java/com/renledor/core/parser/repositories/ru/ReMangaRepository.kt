/*
 * Fetches manga data from a site's JSON API, rooted at the base address name or at a stored
 * source, turns it into the app's database models and writes them through MangaViewModel. Each
 * request goes through httpGet with the given OkHttpClient and token. Each response is read with
 * Ints.parseJson before its content field is taken apart with org.json. Catalog, search,
 * genre-search and latest-chapter listings yield AllManga or NewManga rows. getCurrentManga and
 * checkUpdate load a title, then the chapter list of its first branch, and merge those chapters
 * with the stored ones by matching both lists from their ends.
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
import com.renledor.core.network.HttpHelper.httpGet
import com.renledor.core.parser.repositories.MangaRepository
import com.renledor.ui.searchActivity.model.Genres
import com.google.common.primitives.Ints

import io.grpc.internal.LongCounterFactory

import okhttp3.OkHttpClient

import org.json.JSONArray
import org.json.JSONObject

/**
 * The object keeps no fields, so each call depends only on its arguments and on what the model
 * already holds.
 */
object ReMangaRepository : MangaRepository {

    /**
     * Получить все главы и детальное описание с сайта одного манга-тайтла
     * @param url - ссылка на мангу
     */
    override fun getCurrentManga(
        url: String,
        manga: CurrentManga?,
        name: String,
        model: MangaViewModel,
        client: OkHttpClient,
        token: String?
    ): CurrentManga {
        // Assigned exactly once, in whichever branch below runs.
        val returnManga: CurrentManga

        val json = Ints.parseJson(httpGet(url, client, token)).getJSONObject("content")
        val genres = ArrayList<String>()
        val description =
            LongCounterFactory.removeHtml(json.getString("description"))
        // Russian and English names are joined, e.g. "Name | Title".
        val title = json.getString("rus_name") + " | " + json.getString("en_name")
        // With an empty publishers array, optJSONObject yields null and the text ends in the word
        // null.
        val translator =
            "Переводчик: ${json.getJSONArray("publishers").optJSONObject(0)?.getString("name")}"
        // Only the first branch is used. With no branches this is null, and the chapter query then
        // carries the text null as branch_id.
        val branchId = json.getJSONArray("branches").optJSONObject(0)
        val translateStatus = "Статус перевода: ${json.getJSONObject("status").getString("name")}"
        val urlChapter = Ints.parseJson(
            httpGet(
                "${name}/api/titles/chapters/?branch_id=${branchId?.getInt("id")}",
                client,
                token
            )
        ).getJSONArray("content")
        val chapters: ArrayList<Chapter> = ArrayList(urlChapter.length())
        for (i in 0 until urlChapter.length()) {
            val chapterJson = urlChapter.getJSONObject(i)
            val id = chapterJson.getLong("id")
            val chapterName = chapterJson.getString("name")
            // is_paid is read here and inverted when building Chapter, so a paid chapter gets free
            // = false.
            val free = chapterJson.getBoolean("is_paid")
            val urlChapter = "$name/api/titles/chapters/$id"
            // For chapter "12" with name "Start" this gives "Глава 12 - Start". An empty name
            // gives just "Глава 12".
            val titleChapter = StringBuilder().apply {
                append("Глава ")
                append(chapterJson.getString("chapter"))
                if (chapterName.isNotEmpty()) {
                    append(" - ")
                    append(chapterName)
                }
            }.toString()
            val chapter = Chapter(titleChapter, urlChapter, free = !free)
            chapters.add(chapter)
        }
        // Genres and categories go into one list, genres first. optJSONArray lets a missing array
        // be skipped instead of throwing.
        json.optJSONArray("genres")?.apply {
            for (i in 0 until length()) {
                val genresJson = this.getJSONObject(i)
                val genre = genresJson.getString("name")
                genres.add(genre)
            }
        }

        json.optJSONArray("categories")?.apply {
            for (i in 0 until length()) {
                val genresJson = this.getJSONObject(i)
                val category = genresJson.getString("name")
                genres.add(category)
            }
        }

        // Both lists are read from the end, so the last stored chapter pairs with the last fetched
        // one. With 3 stored and 5 fetched, only the last 3 fetched chapters take over the stored
        // state and new flag. A chapter whose free flag changed is marked new.
        if (manga != null) {
            for (i in 0 until minOf(manga.chapters.size, chapters.size)) {
                val c1 = manga.chapters.reversed()[i]
                val c2 = chapters.reversed()[i]
                if (c2.free != c1.free)
                    c2.new = true
                else c2.new = c1.new
                c2.state = c1.state
            }
            // A known title keeps its stored id and goes through updateCurrent. An unknown one is
            // passed with id 0 to addCurrentManga.
            returnManga = CurrentManga(
                manga.id,
                description,
                translator,
                translateStatus,
                genres,
                chapters,
                title,
                name
            )
            model.updateCurrent(returnManga)
        } else {
            returnManga = CurrentManga(
                0,
                description,
                translator,
                translateStatus,
                genres,
                chapters,
                title,
                name
            )
            model.addCurrentManga(returnManga)
        }
        return returnManga
    }

    /**
     * Получить список манги сайта для одной страницы каталога
     * @param name - ссылка на сайт
     */
    override fun getAllManga(
        page: Int,
        name: String,
        model: MangaViewModel,
        client: OkHttpClient,
        token: String?
    ): List<AllManga> {
        // One catalog page. Each entry yields an address from its dir field and an image address
        // from img.high, both joined to name.
        val json =
            Ints.parseJson(httpGet("$name/api/search/catalog/?page=$page", client, token))
                .getJSONArray("content")
        val allManga = List(json.length()) { index ->
            val js = json.getJSONObject(index)
            val url = "$name/api/titles/${js.getString("dir")}"
            val img = "$name/${js.getJSONObject("img").getString("high")}"
            val title = js.getString("rus_name")
            val manga = AllManga(0, title, img, url, name)
            // Each row is also written to the model as it is built, in list order.
            model.addAllManga(manga)
            return@List manga
        }
        return allManga
    }

    /**
     * Returns an empty list if the response has no content object. Inside content, both genres and
     * categories must be present, or getJSONArray throws. Category entries are added after genre
     * entries as the same Genres type.
     */
    override fun getGenres(client: OkHttpClient, name: String, token: String): List<Genres> {
        val listGenres = mutableListOf<Genres>()
        Ints.parseJson(
            httpGet(
                "$name/api/forms/titles/?get=genres&get=categories",
                client,
                token
            )
        ).optJSONObject("content")?.apply {
            val genres = getJSONArray("genres")
            val categories = getJSONArray("categories")
            for (i in 0 until genres.length()) {
                val json = genres.getJSONObject(i)
                val id = json.getString("id")
                val genre = json.getString("name")
                listGenres.add(Genres(id, genre))
            }
            for (i in 0 until categories.length()) {
                val json = categories.getJSONObject(i)
                val id = json.getString("id")
                val category = json.getString("name")
                listGenres.add(Genres(id, category))
            }
        }
        return listGenres
    }

    /**
     * Получить все главы и обновить их(если они есть)
     * @param manga - манга из избранного
     * @param current - сохранённые данные тайтла
     */
    override fun checkUpdate(
        manga: FavoriteManga,
        current: CurrentManga?,
        model: MangaViewModel,
        client: OkHttpClient,
        token: String?
    ) {
        val json = Ints.parseJson(httpGet(manga.urlManga, client, token))
        // The update runs only when msg is empty. Any other msg leaves stored data untouched, and
        // a missing msg makes getString throw.
        if (json.getString("msg") == "") {
            val content = json.getJSONObject("content")
            val genres = ArrayList<String>()
            val title = content.getString("rus_name") + " | " + content.getString("en_name")
            val translator =
                "Переводчик: ${content.getJSONArray("publishers").optJSONObject(
                    0
                )?.getString("name")}"
            val translateStatus = "Статус перевода: ${content.getJSONObject("status").getString("name")}"
            val description =
                LongCounterFactory.removeHtml(content.getString("description"))
            // Same first-branch rule as in getCurrentManga, but the chapter query is rooted at the
            // favorite's source.
            val branchId = content.getJSONArray("branches").optJSONObject(0)
            val urlChapter = Ints.parseJson(
                httpGet(
                    "${manga.source}/api/titles/chapters/?branch_id=${branchId?.getInt("id")}",
                    client,
                    token
                )
            ).getJSONArray("content")

            val chapters: ArrayList<Chapter> = ArrayList(urlChapter.length())
            for (i in 0 until urlChapter.length()) {
                val chapterJson = urlChapter.getJSONObject(i)
                val id = chapterJson.getLong("id")
                val chapterName = chapterJson.getString("name")
                val free = chapterJson.getBoolean("is_paid")
                val urlChapter = "${manga.source}/api/titles/chapters/${id}"
                val titleChapter = StringBuilder().apply {
                    append("Глава ")
                    append(chapterJson.getString("chapter"))
                    if (chapterName.isNotEmpty()) {
                        append(" - ")
                        append(chapterName)
                    }
                }.toString()
                val chapter = Chapter(titleChapter, urlChapter, free = !free)
                chapters.add(chapter)
            }
            content.optJSONArray("genres")?.apply {
                for (i in 0 until length()) {
                    val genresJson = this.getJSONObject(i)
                    val genre = genresJson.getString("name")
                    genres.add(genre)
                }
            }
            content.optJSONArray("categories")?.apply {
                for (i in 0 until length()) {
                    val genresJson = this.getJSONObject(i)
                    val category = genresJson.getString("name")
                    genres.add(category)
                }
            }
            if (current != null) {
                // The count starts as the growth in chapter count. With 10 stored and 12 fetched
                // it starts at 2. If fewer chapters come back, it is negative.
                var newChapter = chapters.size - current.chapters.size
                // Every fetched chapter is first marked new. Only those matched to a stored
                // chapter below take the old flag back.
                chapters.forEach { it.new = true }
                repeat(minOf(current.chapters.size, chapters.size)) { index ->
                    val oldChapter = current.chapters.reversed()[index]
                    val newChapter1 = chapters.reversed()[index]
                    // A matched chapter whose free flag flipped adds 1 to the count. In the
                    // example above, one flip makes it 3.
                    newChapter1.new = if (newChapter1.free != oldChapter.free) {
                        newChapter += 1
                        true
                    } else oldChapter.new
                    newChapter1.state = oldChapter.state
                }
                model.updateCurrent(
                    CurrentManga(
                        current.id,
                        description,
                        translator,
                        translateStatus,
                        genres,
                        chapters,
                        title,
                        manga.source
                    )
                )
                // A copy of the favorite with its new-chapter counter raised by the count. A
                // negative count lowers it.
                model.updateFavManga(
                    FavoriteManga(
                        manga.id,
                        manga.press,
                        manga.collection,
                        manga.name,
                        manga.imgUrl,
                        manga.urlManga,
                        manga.newChapter + newChapter,
                        manga.source
                    )
                )
                // A notification is added only for a positive count, and it carries the favorite's
                // running total, not just this round's increase.
                if (newChapter > 0)
                    model.addNotifyUpdate(
                        NotifyUpdate(
                            0,
                            manga.name,
                            manga.source,
                            manga.newChapter + newChapter
                        )
                    )
            } else {
                // With no stored details, the fetched title is saved with id 0 and the favorite's
                // counter is left as is.
                model.addCurrentManga(
                    CurrentManga(
                        0,
                        description,
                        translator,
                        translateStatus, genres,
                        chapters, title, manga.source
                    )
                )
            }
        }
    }

    override fun getNewManga(
        page: Int,
        name: String,
        mangaViewModel: MangaViewModel,
        client: OkHttpClient,
        token: String?
    ): List<NewManga> {
        val json =
            Ints.parseJson(httpGet("$name/api/titles/last-chapters/?page=$page", client, token))
                .getJSONArray("content")
        val newManga = List(json.length()) { index ->
            val js = json.getJSONObject(index)
            val url = "$name/api/titles/${js.getString("dir")}"
            val img = "$name/${js.getJSONObject("img").getString("high")}"
            val title = js.getString("rus_name")
            // The stored chapter number is count_chapters plus one, e.g. 41 becomes 42.
            val chapter = js.getInt("count_chapters") + 1
            val manga = NewManga(0, title, img, url, chapter, name)
            // The listing also feeds the general manga table through addAllManga.
            mangaViewModel.addAllManga(AllManga(0, title, img, url, name))
            return@List manga
        }
        return newManga

    }

    /**
     * Получить все ссылки на страницы одной главы
     * @param url - ссылка на список страниц одной главы
     */
    override fun getPages(id: String, url: String, client: OkHttpClient, token: String?): List<Page> {
        val json =
            Ints.parseJson(httpGet(url, client, token)).getJSONObject("content")
                .getJSONArray("pages")
        val pages = mutableListOf<Page>()
        // An entry in pages may be a single object or a nested array of objects. Both give one
        // Page per link, tagged with the chapter address. Entries of any other type are skipped.
        for (i in 0 until json.length()) {
            val urlArr = json[i]
            if (urlArr is JSONObject) {
                val urlPage = urlArr.getString("link")
                pages.add(Page(urlPage, url))
            } else if (urlArr is JSONArray) {
                for (j in 0 until urlArr.length()) {
                    val urlPage = urlArr.getJSONObject(j).getString("link")
                    pages.add(Page(urlPage, url))
                }
            }
        }
        return pages
    }

    override fun search(
        page: Int,
        query: String,
        name: String,
        model: MangaViewModel,
        client: OkHttpClient,
        token: String?
    ): List<AllManga> {
        val listSearch = mutableListOf<AllManga>()
        // Results are requested 30 at a time, with the query passed through
        // LongCounterFactory.urlEncoded first.
        val json =
            Ints.parseJson(
                httpGet(
                    "$name/api/search/?query=${LongCounterFactory.urlEncoded(query)}&count=30&page=$page",
                    client,
                    token
                )
            )
                .optJSONArray("content")
        // A missing or empty content array returns an empty list without touching the model.
        json?.let {
            if (it.length() != 0) {
                repeat(json.length()) { index ->
                    val js = json.getJSONObject(index)
                    val url = "$name/api/titles/${js.getString("dir")}"
                    val img = "$name/${js.getJSONObject("img").getString("high")}"
                    val title = js.getString("rus_name")
                    val manga = AllManga(0, title, img, url, name)
                    model.addAllManga(manga)
                    listSearch.add(manga)
                    // After inserting, a row already stored under this title and source is looked
                    // up. If found, it is updated with its own id and the fresh image and address.
                    model.repository.mangaDao.mangaSearch(title, name)?.apply {
                        model.updateAllManga(AllManga(id, title, img, url, name))
                    }
                }
            }
        }
        return listSearch
    }

    override fun searchByGenres(
        genreList: List<Genres>,
        page: Int,
        name: String,
        model: MangaViewModel,
        client: OkHttpClient
    ): List<AllManga> {
        // Builds one genres parameter per entry, e.g. ids 3 and 7 give "&genres=3&genres=7". An
        // empty list adds nothing and searches the plain catalog.
        val genres = genreList.fold("") { a, g -> "$a&genres=${g.id}" }
        // This request is sent with a null token, unlike the other requests here.
        val json =
            Ints.parseJson(
                httpGet(
                    "$name/api/search/catalog/?page=$page&count=30$genres",
                    client,
                    null
                )
            ).getJSONArray("content")
        return List(json.length()) { index ->
            val js = json.getJSONObject(index)
            val url = "$name/api/titles/${js.getString("dir")}"
            val img = "$name/${js.getJSONObject("img").getString("high")}"
            val title = js.getString("rus_name")
            val manga = AllManga(0, title, img, url, name)
            model.addAllManga(manga)
            return@List manga
        }
    }
}
