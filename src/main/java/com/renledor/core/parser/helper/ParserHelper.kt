/*
 * Routes manga operations to the site-specific MangaRepository that matches a source URL. Each
 * public call resolves a repository through getRepository and forwards its arguments, including
 * the caller's OkHttpClient and optional token, to the matching method. Unrecognized sources raise
 * nothing here: getCurrentManga returns null, list calls return an empty list, and checkUpdate
 * does nothing. The object holds no state, so calls need no particular order.
 */
package com.renledor.core.parser.helper

import com.renledor.core.db.model.AllManga
import com.renledor.core.db.model.CurrentManga
import com.renledor.core.db.model.FavoriteManga
import com.renledor.core.db.model.Page
import com.renledor.core.db.model.Source
import com.renledor.core.db.viewModel.MangaViewModel
import com.renledor.core.parser.repositories.MangaRepository
import com.renledor.core.parser.repositories.eng.MangaTownRepository
import com.renledor.core.parser.repositories.multilang.NineMangaRepository
import com.renledor.core.parser.repositories.ru.ChanRepository
import com.renledor.core.parser.repositories.ru.DesuRepository
import com.renledor.core.parser.repositories.ru.GroupleRepository
import com.renledor.core.parser.repositories.ru.LibsRepository
import com.renledor.core.parser.repositories.ru.NewMangaRepository
import com.renledor.core.parser.repositories.ru.ReMangaRepository
import com.renledor.core.parser.sites.EnSources
import com.renledor.core.parser.sites.RuSources
import com.renledor.ui.searchActivity.model.Genres
import okhttp3.OkHttpClient
import org.json.JSONException

object ParserHelper {

fun checkUpdate(
    favManga: FavoriteManga,
    manga: CurrentManga?,
    mangaViewModel: MangaViewModel,
    client: OkHttpClient,
    token: String?
) {
    val repository = getRepository(favManga.source)
    // An unknown source skips the check silently.
    repository?.checkUpdate(favManga, manga, mangaViewModel, client, token)
}

@Throws(JSONException::class)
fun getCurrentManga(
    url: String,
    manga: CurrentManga?,
    source: String,
    mangaViewModel: MangaViewModel,
    client: OkHttpClient,
    token: String?
): CurrentManga? {
    val repository = getRepository(source)
    // Null means either an unknown source or a null result from the repository.
    return repository?.getCurrentManga(url, manga, source, mangaViewModel, client, token)
}

fun getPages(
    source: String,
    url: String,
    client: OkHttpClient,
    token: String?
): List<Page> {
    val repository = getRepository(source)
    // Repositories return non-null lists, so the empty fallback only covers unknown sources.
    return repository?.getPages(source, url, client, token) ?: emptyList()
}

/**
 * Matches by string equality against each site's url; several sites share one repository object,
 * and a null or unlisted source yields null.
 */
fun getRepository(source: String?): MangaRepository? =
    when (source) {
        RuSources.MINTMANGA.url, RuSources.SELFMANGA.url, RuSources.READMANGA.url -> {
            GroupleRepository
        }
        RuSources.HENTAILIB.url, RuSources.MANGALIB.url -> {
            LibsRepository
        }
        RuSources.REMANGA.url -> {
            ReMangaRepository
        }
        RuSources.DESU.url -> {
            DesuRepository
        }
        RuSources.MANGACHAN.url, RuSources.HENTAICHAN.url, RuSources.YAOICHAN.url -> {
            ChanRepository
        }
        // One repository covers a source from RuSources and one from EnSources.
        RuSources.NINEMANGA_RU.url, EnSources.NINEMANGA_EN.url -> {
            NineMangaRepository
        }
        RuSources.NEWMANGA.url -> {
            NewMangaRepository
        }
        EnSources.MANGATOWN.url -> {
            MangaTownRepository
        }
        else -> null
    }

@Throws(JSONException::class)
fun search(page: Int, query: String, source: Source, mangaViewModel: MangaViewModel, client: OkHttpClient, token: String?) : List<AllManga> {
    val repository = getRepository(source.url)
    // The !! is evaluated only after a repository was found, since the safe call skips the
    // argument list when repository is null.
    return repository?.search(page, query, source.url!!, mangaViewModel, client, token) ?: emptyList()
}
/**
 * Unlike search, no token is passed, because the repository method takes none.
 */
@Throws(JSONException::class)
fun searchByGenres(genres: List<Genres>, page: Int, source: Source, mangaViewModel: MangaViewModel, client: OkHttpClient) : List<AllManga> {
    val repository = getRepository(source.url)
    // An unknown source gives an empty list, as in search.
    return repository?.searchByGenres(genres, page, source.url!!, mangaViewModel, client) ?: emptyList()
}
}
