/*
 * Scrapes one Russian manga catalogue site over OkHttp and turns its HTML into the app's database
 * models. The listing, search and genre methods read tile grids or form rows from a page and,
 * apart from the genre reader, also write each title to the view model. The two detail methods,
 * checkUpdate and getCurrentManga, parse one title page the same way: a leftContent block holding
 * the description, info rows and chapter table. checkUpdate saves details and favourite counters
 * only when it detects new chapters; getCurrentManga always saves the page and returns it.
 * getPages pulls image URLs out of the reader's inline script.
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
import com.renledor.utils.ext.parseHtml
import okhttp3.OkHttpClient

/**
 * Stateless singleton, so every call builds its own locals and needs no setup or call order.
 */
object GroupleRepository : MangaRepository{
    /**
     * Compares a favourite's page with the stored details and, only when chapters were added,
     * saves the details, raises the favourite's newChapter counter and queues a NotifyUpdate.
     */
    override fun checkUpdate(
        manga: FavoriteManga,
        currentManga: CurrentManga?,
        model: MangaViewModel,client: OkHttpClient,
        token: String?
    ) {
        // Status and scenarist stay empty when no info row carries a matching label.
        var status: String = ""
        var scenarist: String = ""
        var fullName: String
        var chapters: MutableList<Chapter>
        var genres: MutableList<String>
        val mangaData = httpGet(manga.source+manga.urlManga,client, null).parseHtml()
        val description = mangaData.select("div[class=leftContent]").select("meta[itemprop=description]").attr("content")
        val elements = mangaData.select("div[class=leftContent]").select("div[class=expandable]").select("div[class=flex-row]").select("p")
        genres = mutableListOf()
        // Each info row is tested against two label sources, a bold tag and a strong span, so one
        // row can set at most one field from each. A later match overwrites an earlier one.
        for (e in elements){
            when(e.select("b").text()){
                "Сингл" -> status = e.text()
                "Перевод:" -> status = e.text()
            }
            when(e.select("span[class=strong]").text()){
                "Сценаристы:" -> scenarist = e.text()
                "Сценарист:" -> scenarist = e.text()
                "Автор:" -> scenarist = e.text()
                "Жанры:" -> genres =  e.select("span").select("a").not("span[class=strong]").not("span[class=js-link]").eachText()
                "Жанр:" -> genres =  e.select("span").select("a").not("span[class=strong]").not("span[class=js-link]").eachText()
            }
        }
        val elementChapter= mangaData.select("div[class=leftContent]").
        select("div[class=expandable chapters-link]").
        select("tbody").
        select("tr")
        chapters = mutableListOf()
        // The chapter list keeps the table's row order, and each entry takes the text and href of
        // every anchor in its row.
        for (chapter in 0 until elementChapter.size ){
            chapters.add(Chapter(elementChapter.eq(chapter).select("a").text(),
                    elementChapter.eq(chapter).select("a").attr("href"))
            )
        }
        fullName = mangaData.select("div[class=leftContent]").select("h1[class=names]").text()
        if (currentManga != null){
            // With an equal or smaller chapter count nothing is saved, so an unchanged page leaves
            // the database as it was.
            if (chapters.size > currentManga.chapters.size){
                val dif = chapters.size-currentManga.chapters.size
                // Everything is first flagged new; the copy below then overwrites all but the
                // leading dif entries. Example: stored 10, fetched 12, dif = 2, so fresh indices
                // 2..11 take the stored flags and 0..1 stay new.
                for (chapter in chapters){
                    chapter.new = true
                }
                // Carry the stored flags over, matching chapters from the oldest end
                for (chapter in 0 until currentManga.chapters.size){
                    // Both lists are reversed on every pass, so the two index counts line up from
                    // the end of each list.
                    val oldChapter = currentManga.chapters.reversed()[chapter]
                    val newChapter = chapters.reversed()[chapter]
                    newChapter.new = oldChapter.new
                    newChapter.state = oldChapter.state
                }
                model.updateCurrent(CurrentManga(currentManga.id,description,scenarist,status,genres,chapters,fullName,manga.source))
                // A copy of the favourite with only newChapter increased by dif; all other fields
                // are passed through unchanged.
                model.updateFavManga(FavoriteManga(manga.id,manga.press,manga.collection,manga.name,manga.imgUrl,manga.urlManga,manga.newChapter + dif,manga.source))
                model.addNotifyUpdate(NotifyUpdate(0,manga.name,manga.source,manga.newChapter + dif))
            }
        }else{
            // First sight of this title: the details are inserted before the new chapters are
            // counted, then saved again below only if any were found.
            model.addCurrentManga(CurrentManga(0,description,scenarist,status,genres,chapters,fullName,manga.source))
            var count = 0
            for (index in 0 until elementChapter.size ){
                // A row counts as new when any of its anchors has the class sup.
                val isNewElement = elementChapter.eq(index).select("a").any {
                    it.hasClass("sup")
                }
                if (isNewElement) count++
            }
            if (count != 0){
                // Flags the first count entries, whichever rows carried the marker. Example: 3
                // marked rows set indices 0..2 to new.
                for (indexNew in 0 until count){
                    chapters[indexNew].new = true
                }
                model.updateCurrent(CurrentManga(0,description,scenarist,status,genres,chapters,fullName,manga.source))
                model.updateFavManga(FavoriteManga(manga.id,manga.press,manga.collection,manga.name,manga.imgUrl,manga.urlManga,manga.newChapter + count,manga.source))
                model.addNotifyUpdate(NotifyUpdate(0,manga.name,manga.source,manga.newChapter + count))
            }
        }
    }

    /**
     * index is 1-based at 30 titles per page: index 1 gives offset 0, index 3 gives offset 60.
     */
    override fun getAllManga(index: Int, source: String,model: MangaViewModel,client: OkHttpClient,token: String?): List<AllManga> {
        var allManga: MutableList<AllManga> = mutableListOf()
        // A missing tile grid yields null, and the method then returns an empty list.
        val elements = httpGet("$source/list?offset=${index * 30 - 30}",client, null).parseHtml().selectFirst("div[class=tiles row]")?.children()
        if (elements != null) {
            for (e in elements){
                val cover = e.select("div[class=img]")
                val desc = e.select("div[class=desc]")
                // Name and link come from the last h3 in the description and fall back to "" when
                // there is none.
                val name = desc.select("h3").last()?.select("a")?.text() ?: ""
                val img = cover.select("a").select("img").attr("data-original")
                val link = desc.select("h3").last()?.select("a")?.attr("href") ?: ""
                val manga = AllManga(name = name,imgUrl = img, urlManga = link, source = source)
                // Each tile is written to the view model as well as returned.
                model.addAllManga(manga)
                allManga.add(manga)
            }
        }
        return allManga
    }

    /**
     * Loads a title page, keeps stored read state where possible, and returns what it saved: an
     * update for a known record, an insert with id 0 otherwise.
     */
    override fun getCurrentManga(link: String, currentManga: CurrentManga?, source: String,model: MangaViewModel,client: OkHttpClient,token: String?): CurrentManga{
        var status: String = ""
        var scenarist: String = ""
        var fullName: String
        var chapters: MutableList<Chapter>
        var genres = emptyList<String>()
        val mangaData = httpGet(source+link,client, null).parseHtml()
        val description = mangaData.select("div[class=leftContent]").select("meta[itemprop=description]").attr("content")
        val elements = mangaData.select("div[class=leftContent]").select("div[class=expandable]").select("div[class=flex-row]").select("p")
        for (e in elements){
            when(e.select("b").text()){
                "Сингл" -> status = e.text()
                "Перевод:" -> status = e.text()
            }
            when(e.select("span[class=strong]").text()){
                "Сценаристы:" -> scenarist = e.text()
                "Сценарист:" -> scenarist = e.text()
                "Автор:" -> scenarist = e.text()
                "Жанры:" -> genres =  e.select("span").select("a").not("span[class=strong]").not("span[class=js-link]").eachText()
                "Жанр:" -> genres =  e.select("span").select("a").not("span[class=strong]").not("span[class=js-link]").eachText()
            }
        }
        val elementChapter= mangaData.select("div[class=leftContent]").
        select("div[class=expandable chapters-link]").
        select("tbody").
        select("tr")
        chapters = mutableListOf()
        for (chapter in 0 until elementChapter.size ){
            chapters.add(Chapter(elementChapter.eq(chapter).select("a").text(),
                    elementChapter.eq(chapter).select("a").attr("href"))
            )
        }
        fullName = mangaData.select("div[class=leftContent]").select("h1[class=names]").text()
        val manga: CurrentManga
        if (currentManga != null) {
            // Limited to the shorter list, so fewer chapters online than stored cannot index out
            // of range. Stored flags are matched from the end of each list, so newly added entries
            // at the front keep their defaults.
            for (chapter in 0 until minOf(currentManga.chapters.size, chapters.size)){
                val oldChapter = currentManga.chapters.reversed()[chapter]
                val newChapter = chapters.reversed()[chapter]
                newChapter.new = oldChapter.new
                newChapter.state = oldChapter.state
            }
            manga = CurrentManga(currentManga.id,description,scenarist,status,genres,chapters,fullName,source)
            model.updateCurrent(manga)
        } else {
            manga = CurrentManga(0,description,scenarist,status,genres,chapters,fullName,source)
            model.addCurrentManga(manga)
        }
        return manga
    }

    /**
     * Reads the genre checkboxes from the advanced search form. Only rows whose label text
     * contains the genre heading are used.
     */
    override fun getGenres(client: OkHttpClient, source: String,token: String): List<Genres> {
        var listGenres = mutableListOf<Genres>()
        val data = httpGet("$source/search/advanced",client, null).parseHtml().select("div[class=form-group row]")
        for(element in data){
            val info = element.select("div[class=col-sm-2 col-form-label]").text()
            when{
                info.contains("Жанры") ->{
                    // A matching row without the expected column is skipped instead of ending the
                    // scan.
                    val genres = element.selectFirst("div[class=col-sm-10]")?.children() ?: continue
                    for (i in genres){
                        // The hidden input's name becomes the Genres id that searchByGenres later
                        // puts into the query.
                        val name = i.select("input[class=hide]").attr("name")
                        val text = i.select("label").text()
                        listGenres.add(Genres(name,text))
                    }
                }
            }
        }
        return listGenres
    }

    /**
     * Same 30-per-page offset as getAllManga, skipping the full-width col-md-12 blocks inside the
     * grid.
     */
    override fun getNewManga(pageNumber: Int, source: String, mangaViewModel: MangaViewModel, client: OkHttpClient,token: String?): List<NewManga> {
        var newManga: List<NewManga>
        val elements = httpGet("$source/?offset=${pageNumber * 30 - 30}",client, null).parseHtml().selectFirst("div[class=tiles row]")?.children()?.not("div[class=col-md-12]")
        if(elements != null){
            newManga = mutableListOf()
            for (element in elements){
                val name = element.select("h3").text()
                val url = element.select("img").attr("data-original")
                val link = element.selectFirst("a")?.attr("href") ?: ""
                val chapters = element.select("div[class=chapters]")
                var chapter = 0
                // Tiles without a chapters block report 0.
                if (!chapters.isEmpty()) {
                    val divChapter = chapters.select("a").size
                    val divBadge = chapters.select("span[class=badge badge-pill badge-secondary]")
                    // newChapter is the number of chapter links plus the badge number. Example: 2
                    // links and badge "5" give 7.
                    val badge = if(!divBadge.isEmpty()) divBadge.text().toInt() else 0
                    chapter = divChapter + badge
                }
                val newMangaElement = NewManga(name = name,imgUrl = url,urlManga = link,newChapter = chapter ,source = source)
                // Saves an AllManga for each tile as well, so opened titles can be found in the
                // general list.
                mangaViewModel.addAllManga(AllManga(name = name,imgUrl = url,urlManga = link,source = source))
                newManga.add(newMangaElement)
            }
        } else newManga = listOf()
        return newManga
    }

    /**
     * Builds the reader URL with mtr=1, then turns the reader's inline script into Page objects
     * that keep that URL alongside each image.
     */
    override fun getPages(baseUrl: String, chapter: String, client: OkHttpClient,token: String?): List<Page> {
        var listUrlPage:List<Page>
        val url = "$baseUrl$chapter?mtr=1"
        val scripts = httpGet(url, client,null).parseHtml().select("script[type=text/javascript]")
        listUrlPage = listOf()
        // If several scripts match, the last one's list wins; if none match, the empty list is
        // returned.
        for (script in scripts){
            val scriptHtml = script.html()
            if(scriptHtml.contains("rm_h.initReader")){
                // Takes the text from the first '[' after the call up to the last ']', leaving the
                // inner bracket groups, one per image.
                val preImages = scriptHtml.substring(scriptHtml.indexOf("rm_h.initReader")).substringAfter('[').substringBeforeLast(']')
                val listImages = """\[.*?]""".toRegex().findAll(preImages).toList()
                val pattern = """['"].*?['"]""".toRegex()
                listUrlPage = mutableListOf()
                for (i in listImages){
                    val listPart = pattern.findAll(i.value).toList()
                    // Each image URL joins the first quoted part, with single quotes stripped, and
                    // the third, with double quotes stripped.
                    val imagesUrl = listPart[0].value.removeSurrounding("'","'") + listPart[2].value.removeSurrounding("\"","\"")
                    listUrlPage.add(Page(imagesUrl,url))
                }
            }
        }
        return listUrlPage
    }

    /**
     * Fetches one result page for the query and slices it locally: page is 1-based, 30 per page.
     */
    override fun search(page: Int, name: String, source: String,model: MangaViewModel,client: OkHttpClient,token: String?): List<AllManga> {
        var searchManga: List<AllManga>
        val elements = httpGet(source + "/search/advanced?q=" + name.urlEncoded(), client,null).parseHtml().selectFirst("div[class=tiles row]")?.children() ?: emptyList()
        searchManga = mutableListOf()
        // Takes a full slice when the page fits, otherwise whatever remains. Example: 45 results,
        // page 2: 60 > 45, so drop(30) leaves 15.
        val items = if (page * 30 <= elements.size) elements.subList(page * 30 - 30, page * 30) else elements.drop(page * 30 - 30)
        if (!items.isNullOrEmpty()) {
            for (element in items){
                val desc = element.select("div[class=desc]")
                val name = desc.select("h3").last()?.select("a")?.text() ?: ""
                val img = element.select("div[class=img]").select("a").select("img").attr("data-original")
                val link = desc.select("h3").last()?.select("a")?.attr("href") ?: ""

                val manga = AllManga(name = name,imgUrl = img, urlManga = link, source = source)
                model.addAllManga(manga)
                searchManga.add(manga)

                // Runs after addAllManga, then rewrites the matching stored record under its own
                // id with the fresh image and link.
                val allManga = model.repository.mangaDao.mangaSearch(name,source)
                allManga?.let { model.updateAllManga(AllManga(it.id,name,img,link,source)) }
            }
        }
        return searchManga
    }

    /**
     * Selected genres become query pairs "&id=in"; with no genres the query string is empty.
     */
    override fun searchByGenres(genres: List<Genres>, page: Int, source: String,model: MangaViewModel,client: OkHttpClient): List<AllManga> {
        var search = ""
        for (genre in genres) search += "&${genre.id}=in"
        val allManga = mutableListOf<AllManga>()
        val elements = httpGet("$source/search/advanced?$search", client,null).parseHtml().selectFirst("div[class=tiles row]")?.children() ?: emptyList()
        // Same 1-based, 30-per-page local slicing as search.
        val items = if (page * 30 <= elements.size) elements.subList(page * 30 - 30, page * 30) else elements.drop(page * 30 - 30)
        if (!items.isNullOrEmpty()) {
            for (element in items){
                val name = element.select("h3").text()
                val img = element.select("img").attr("data-original")
                // Unlike search, these fields come from the first h3, img and anchor anywhere in
                // the tile.
                val link = element.select("a").attr("href")

                val manga = AllManga(name = name,imgUrl = img, urlManga = link, source = source)
                model.addAllManga(manga)
                allManga.add(manga)
            }
        }
        return allManga
    }
}
