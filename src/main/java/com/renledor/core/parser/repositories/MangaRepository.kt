package com.renledor.core.parser.repositories

import com.renledor.core.db.model.AllManga
import com.renledor.core.db.model.CurrentManga
import com.renledor.core.db.model.FavoriteManga
import com.renledor.core.db.model.NewManga
import com.renledor.core.db.model.Page
import com.renledor.core.db.viewModel.MangaViewModel
import com.renledor.ui.searchActivity.model.Genres
import okhttp3.OkHttpClient
import org.json.JSONException

/**
 * One implementation serves each site family, chosen by getRepository from the source URL. Callers
 * pass the shared OkHttpClient, and token may be null.
 */
interface MangaRepository {
    @Throws(JSONException::class)
    fun getNewManga(page: Int, url: String, mangaViewModel: MangaViewModel, client: OkHttpClient, token: String?) : List<NewManga>
    @Throws(JSONException::class)
    fun getCurrentManga(url: String, manga: CurrentManga?, source: String, mangaViewModel: MangaViewModel, client: OkHttpClient, token: String?): CurrentManga?
    fun checkUpdate(favManga: FavoriteManga, manga: CurrentManga?, mangaViewModel: MangaViewModel, client: OkHttpClient, token: String?)
    fun getAllManga(page: Int, url: String, mangaViewModel: MangaViewModel, client: OkHttpClient, token: String?) : List<AllManga>
    fun getPages(source: String, url: String, client: OkHttpClient, token: String?) : List<Page>
    @Throws(JSONException::class)
    fun search(page: Int, query: String, source: String, mangaViewModel: MangaViewModel, client: OkHttpClient, token: String?) : List<AllManga>
    /**
     * Takes the client first and needs no view model.
     */
    fun getGenres(client: OkHttpClient, url: String, token: String) : List<Genres>
    /**
     * Paging and source match search, but there is no token parameter.
     */
    @Throws(JSONException::class)
    fun searchByGenres(genres: List<Genres>, page: Int, source: String, mangaViewModel: MangaViewModel, client: OkHttpClient): List<AllManga>
}
