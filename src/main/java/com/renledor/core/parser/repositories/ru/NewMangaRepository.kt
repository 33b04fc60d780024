/*
 * Fetches manga data from one web source's JSON API and maps it into the app's database models:
 * catalog entries, full details with chapter lists, genres and page image URLs. Each method builds
 * a request URL from a source base or a stored project URL, parses the response, and returns the
 * result, usually storing it through the MangaViewModel as well. checkUpdate and getCurrentManga
 * parse a project and its chapter list the same way, and both copy stored chapter flags onto the
 * fresh list. getPages appends page ids and slice numbers to the URL it is given, which has the
 * same form as the chapter URLs built here.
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
 * Holds no fields, so each call depends only on its arguments, and stored state is read and
 * written through the MangaViewModel passed in.
 */
object NewMangaRepository : MangaRepository {
    /**
     * Refreshes a favorite by rebuilding its details from the project JSON and its chapter list.
     * When details are already stored, it updates them and the favorite's new-chapter counter.
     * Otherwise it inserts new details with id 0.
     */
    override fun checkUpdate(
        favoriteManga: FavoriteManga,
        currentManga: CurrentManga?,
        mangaViewModel: MangaViewModel,
        client: OkHttpClient,
        token: String?
    ) {
        val json = HttpHelper.httpGet(favoriteManga.urlManga, client).parseJson()
        val rusName = "${json.getJSONObject("title").getString("ru")} | ${
            json.getJSONObject("title").getString("en")
        }"
        // When the translators array is empty, optJSONObject(0) returns null and the safe calls
        // stay null, so the label ends with the literal text null.
        val translator = "Переводчик: ${
            json.getJSONArray("translators").optJSONObject(0)?.getJSONObject("team")?.getString("name")
        }"
        // Underscores are dropped rather than turned into spaces, so a value a_b becomes ab.
        val status = "Статус перевода: ${json.getString("status").replace("_", "")}"
        val description = json.getString("description").remove()
        val chapterJSON = HttpHelper.httpGet(
            favoriteManga.urlManga + "/chapters?reverse=true",
            client
        ).parseJson().getJSONArray("items")
        // Chapter URLs come from favoriteManga.source and the chapter id, not from urlManga.
        val chapters = List(chapterJSON.length()) {
            val ch = chapterJSON.getJSONObject(it)
            val id = ch.getLong("id")
            val tom = ch.getInt("tom")
            val number = ch.getString("number")
            val name = ch.getString("name")
            val chapterURL = "${favoriteManga.source}/v2/chapters/${id}/pages"
            // The name suffix is left off whenever the name contains the substring null. For
            // example, tom 2, number 15 and name null give only the volume and chapter label.
            val chapterName =
                "Том $tom Глава $number" + if (name.contains("null")) "" else " - $name"
            Chapter(chapterName, chapterURL)
        }
        // optJSONArray makes a missing genres key produce an empty list instead of throwing.
        val genJSON = json.optJSONArray("genres")
        val genres = genJSON?.let {
            List(it.length()) {
                val ob = genJSON.getJSONObject(it)
                ob.getJSONObject("title").getString("ru")
            }
        } ?: listOf()
        if (currentManga != null) {
            // Can be negative when the source now lists fewer chapters than are stored. For
            // example, 10 stored and 12 fetched gives 2.
            var difference = chapters.size - currentManga.chapters.size
            // Every chapter starts as new, and the loop below overwrites the flags of the matched
            // chapters. With 10 stored and 12 fetched, only chapters[0] and chapters[1] keep new =
            // true.
            chapters.forEach { it.new = true }
            // Carry the stored chapter flags over, matching chapters from the oldest one
            for (i in 0 until minOf(currentManga.chapters.size, chapters.size)) {
                val ch = currentManga.chapters.reversed()[i]
                val chUp = chapters.reversed()[i]
                chUp.new = ch.new
                chUp.state = ch.state
            }
            // Reuses the stored row id so the existing record is updated in place.
            mangaViewModel.updateCurrent(
                CurrentManga(
                    currentManga.id,
                    description,
                    translator,
                    status,
                    genres,
                    chapters,
                    rusName,
                    favoriteManga.source
                )
            )
            // The counter grows by difference even when difference is negative, so it can also
            // fall.
            mangaViewModel.updateFavManga(
                FavoriteManga(
                    favoriteManga.id,
                    favoriteManga.press,
                    favoriteManga.collection,
                    favoriteManga.name,
                    favoriteManga.imgUrl,
                    favoriteManga.urlManga,
                    favoriteManga.newChapter + difference,
                    favoriteManga.source
                )
            )
            // Only positive growth produces a notification, and it carries the accumulated counter
            // rather than just this difference.
            if (difference > 0) {
                mangaViewModel.addNotifyUpdate(
                    NotifyUpdate(
                        0,
                        favoriteManga.name,
                        favoriteManga.source,
                        favoriteManga.newChapter + difference
                    )
                )
            }
        } else {
            mangaViewModel.addCurrentManga(
                CurrentManga(
                    0,
                    description,
                    translator,
                    status,
                    genres,
                    chapters,
                    rusName,
                    favoriteManga.source
                )
            )
        }
    }

    /**
     * Fetches one catalog page of up to 30 items and stores each entry as an AllManga while
     * building the returned list.
     */
    override fun getAllManga(
        page: Int,
        source: String,
        mangaViewModel: MangaViewModel,
        client: OkHttpClient,
        token: String?
    ): List<AllManga> {
        val items =
            HttpHelper.httpGet("$source/v2/projects/catalog?page=${page}&size=30", client).parseJson().getJSONArray("items")
        val kotlinItems = List(
            items.length()
        ) {
            val ob = items.getJSONObject(it)
            val id = ob.getString("id")
            val srcset = ob.getJSONObject("image").getJSONObject("srcset")
            // This URL has the form that getCurrentManga and checkUpdate fetch directly and extend
            // with /chapters.
            val url = "$source/v2/projects/$id"
            val imgUrl = "https://storage.newmanga.org/" + srcset.getString("large")
            val nameRus = ob.getJSONObject("title").getString("ru")
            val allManga = AllManga(0, nameRus, imgUrl, url, source)
            mangaViewModel.addAllManga(allManga)
            allManga
        }
        return kotlinItems
    }

    /**
     * Parses a project the same way as checkUpdate, but keeps no favorite counter and sends no
     * notification. It returns the details after writing them: it updates the stored row when
     * currentManga is given and inserts one with id 0 otherwise. Chapter URLs here are built from
     * the source argument.
     */
    override fun getCurrentManga(
        urlManga: String,
        currentManga: CurrentManga?,
        source: String,
        mangaViewModel: MangaViewModel,
        client: OkHttpClient,
        token: String?
    ): CurrentManga {
        val json = HttpHelper.httpGet(urlManga, client).parseJson()
        val rusName = "${json.getJSONObject("title").getString("ru")} | ${
            json.getJSONObject("title").getString("en")
        }"
        val translator = "Переводчик: ${
            json.getJSONArray("translators").optJSONObject(0)?.getJSONObject("team")?.getString("name")
        }"
        val status = "Статус перевода: ${json.getString("status").replace("_", "")}"
        val description = json.getString("description").remove()
        val chapterJSON = HttpHelper.httpGet("$urlManga/chapters?reverse=true",client).parseJson().getJSONArray("items")
        val chapters = List(chapterJSON.length()) {
            val ch = chapterJSON.getJSONObject(it)
            val id = ch.getLong("id")
            val tom = ch.getInt("tom")
            val number = ch.getString("number")
            val name = ch.getString("name")
            val chapterURL = "$source/v2/chapters/${id}/pages"
            val chapterName =
                "Том $tom Глава $number" + if (name.contains("null")) "" else " - $name"
            Chapter(chapterName, chapterURL)
        }
        val genJSON = json.optJSONArray("genres")
        val genres = genJSON?.let {
            List(it.length()) {
                val ob = genJSON.getJSONObject(it)
                ob.getJSONObject("title").getString("ru")
            }
        } ?: listOf()
        return if (currentManga != null) {
            // Carry the stored chapter flags over, matching chapters from the oldest one
            for (i in 0 until minOf(currentManga.chapters.size, chapters.size)) {
                val ch = currentManga.chapters.reversed()[i]
                val chUp = chapters.reversed()[i]
                chUp.new = ch.new
                chUp.state = ch.state
            }
            CurrentManga(
                currentManga.id,
                description,
                translator,
                status,
                genres,
                chapters,
                rusName,
                source
            ).also {
                mangaViewModel.updateCurrent(it)
            }
        } else {
            CurrentManga(
                0,
                description,
                translator,
                status,
                genres,
                chapters,
                rusName,
                source
            ).also {
                mangaViewModel.addCurrentManga(it)
            }
        }
    }

    /**
     * The genres endpoint returns a bare JSON array, and each id is kept as a string so
     * searchByGenres can send it back as a query value.
     */
    override fun getGenres(client: OkHttpClient, source: String, token: String): List<Genres> {
        val json = HttpHelper.httpGet("$source/v2/genres", client).parseJsonArray()
        val list = List(json.length()) {
            val ob = json.getJSONObject(it)
            val id = ob.getString("id")
            val rusName = ob.getJSONObject("title").getString("ru")
            Genres(id, rusName)
        }
        return list
    }

    /**
     * Reads one page of up to 30 recently updated projects and returns them as NewManga entries.
     */
    override fun getNewManga(
        page: Int,
        source: String,
        mangaViewModel: MangaViewModel,
        client: OkHttpClient,
        token: String?
    ): List<NewManga> {
        val items =
            HttpHelper.httpGet("$source/v2/projects/updates?only_bookmarks=false&page=$page&size=30", client).parseJson().getJSONArray("items")
        val kotlinItems = List(
            items.length()
        ) {
            val ob = items.getJSONObject(it)
            val id = ob.getString("id")
            val srcset = ob.getJSONObject("image").getJSONObject("srcset")
            val url = "$source/v2/projects/$id"
            val imgUrl = "https://storage.newmanga.org/" + srcset.getString("large")
            val nameRus = ob.getJSONObject("title").getString("ru")
            // NewManga receives the size of the item's chapters array.
            val newManga = NewManga(
                0,
                nameRus,
                imgUrl,
                url,
                ob.getJSONArray("chapters").length(),
                source
            )
            // Each update entry is also stored as an AllManga, built from the same name, image and
            // URL.
            mangaViewModel.addAllManga(AllManga(0, nameRus, imgUrl, url, source))
            newManga
        }
        return kotlinItems
    }

    /**
     * Reads a chapter's array of page objects and expands each one into one Page per slice. The
     * second Page argument is the requested URL itself.
     */
    override fun getPages(
        source: String,
        url: String,
        client: OkHttpClient,
        token: String?
    ): List<Page> {
        val json =
            HttpHelper.httpGet(
                url,
                client
            ).parseJsonArray()
        val page = mutableListOf<Page>()
        // Each page is split into slices, numbered from 1
        List(json.length()) {
            val ob = json.getJSONObject(it)
            val id = ob.getInt("id")
            // Adding 1 makes the exclusive range cover 1 through slices. For example, slices 3
            // gives slice=1, 2 and 3, while 0 gives no pages for that id.
            val slices = ob.getInt("slices") + 1
            for (i in 1 until slices) {
                page.add(Page("$url/${id}?slice=$i", url))
            }
        }
        return page
    }

    override fun search(
        page: Int,
        query: String,
        source: String,
        mangaViewModel: MangaViewModel,
        client: OkHttpClient,
        token: String?
    ): List<AllManga> {
        // A response without an items array ends the search with an empty list.
        val jsonSearch =
            HttpHelper.httpGet("$source/v2/projects/catalog?query=${query.urlEncoded()}&page=${page}&size=30", client).parseJson().optJSONArray("items") ?: return listOf()

        val search = List(jsonSearch.length()) {
            val mangaOb = jsonSearch.getJSONObject(it)
            val id = mangaOb.getString("id")
            val cover = mangaOb.getJSONObject("image").getJSONObject("srcset")
            val thumbnail = cover.getString("large")
            val rusName = mangaOb.getJSONObject("title").getString("ru")
            val url = "$source/v2/projects/$id"
            val imgUrl = "https://storage.newmanga.org/$thumbnail"
            val manga = AllManga(0, rusName, imgUrl, url, source)
            mangaViewModel.addAllManga(manga)

            // After the insert, a row found by name and source is rewritten under its own id with
            // the fresh image and URL values.
            val allman = mangaViewModel.repository.mangaDao.mangaSearch(rusName, source)
            if (allman?.id != null) {
                mangaViewModel.updateAllManga(
                    AllManga(
                        allman.id,
                        rusName,
                        imgUrl,
                        url,
                        source
                    )
                )
            }

            manga
        }
        return search
    }

    override fun searchByGenres(
        genres: List<Genres>,
        page: Int,
        source: String,
        mangaViewModel: MangaViewModel,
        client: OkHttpClient
    ): List<AllManga> {
        // Each genre appends a repeated genres parameter, so ids a and b give
        // catalog?&genres=a&genres=b&page=… An empty list adds no genre parameter at all.
        var g = ""
        for (genre in genres) {
            g += "&genres=${genre.id}"
        }
        val items = HttpHelper.httpGet("$source/v2/projects/catalog?$g&page=${page}&size=30", client).parseJson().getJSONArray("items")
        val kotlinItems = List(
            items.length()
        ) {
            val ob = items.getJSONObject(it)
            val id = ob.getString("id")
            val srcset = ob.getJSONObject("image").getJSONObject("srcset")
            val url = "$source/v2/projects/$id"
            val imgUrl = "https://storage.newmanga.org/" + srcset.getString("large")
            val nameRus = ob.getJSONObject("title").getString("ru")
            val allManga = AllManga(0, nameRus, imgUrl, url, source)
            mangaViewModel.addAllManga(allManga)
            allManga
        }
        return kotlinItems
    }
}
