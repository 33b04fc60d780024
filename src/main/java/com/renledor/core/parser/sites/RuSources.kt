/*
 * Holds fixed Source records for twelve Russian-language sites and collects them in RuSources, so
 * callers can iterate the whole set or refer to one site directly.
 */
package com.renledor.core.parser.sites

import com.renledor.core.db.model.Source

object RuSources {
    val READMANGA = Source(
        url = "https://readmanga.live",
        name = "ReadManga",
        icon = "https://resrm.rmr.rocks/static/apple-touch-icon-3162037c9df9f28dca0f9a4092cb0f65.png"
    )
    val MINTMANGA = Source(
        url = "https://mintmanga.live",
        name = "MintManga",
        icon = "https://resmm.rmr.rocks/static/apple-touch-icon-8fff291039c140493adb0c7ba81065ad.png"
    )
    val SELFMANGA = Source(
        url = "https://selfmanga.live",
        name = "SelfManga",
        icon = "https://res.selfmanga.live/static/apple-touch-icon-a769ea533d811b73ac3eedde658bb1d3.png"
    )
    val MANGALIB = Source(
        url = "https://mangalib.me",
        name = "MangaLib",
        icon = "https://mangalib.me/icons/apple-icon-57x57.png"
    )
    val HENTAILIB = Source(
        url = "https://hentailib.me",
        name = "HentaiLib",
        icon = "https://hentailib.me/icons/apple-icon-57x57.png"
    )
    /**
     * REMANGA and NEWMANGA take an api host as url but serve their icon from the bare domain, so
     * url and icon hosts differ for these two.
     */
    val REMANGA = Source(
        url = "https://api.remanga.org",
        name = "ReManga",
        icon = "https://remanga.org/icon.png"
    )
    val DESU = Source(
        url = "https://desu.me",
        name = "Desu",
        icon = "https://desu.me/apple-touch-icon.png"
    )
    /**
     * These three entries have Cyrillic display names, so any sort or match on name has to handle
     * non-Latin text.
     */
    val MANGACHAN = Source(
        url = "https://manga-chan.me",
        name = "Манга-тян",
        icon = "https://manga-chan.me/favicon.ico"
    )
    val YAOICHAN = Source(
        url = "https://yaoi-chan.me",
        name = "Яой-тян",
        icon = "https://yaoi-chan.me/favicon.ico"
    )
    val HENTAICHAN = Source(
        url = "https://hentaichan.live",
        name = "Хентай-тян",
        icon = "https://hentaichan.live/favicon.ico"
    )
    /**
     * Shares the name "NineManga" with NINEMANGA_EN in EnSources, so only url and icon tell the
     * two apart.
     */
    val NINEMANGA_RU = Source(
        url = "https://ru.ninemanga.com",
        name = "NineManga",
        icon = "https://ru.ninemanga.com/favicon.png"
    )
    val NEWMANGA = Source(
        url = "https://api.newmanga.org",
        name = "NewManga",
        icon = "https://newmanga.org/apple-touch-icon.png?v=2"
    )

    /**
     * Lists every constant above once, in declaration order; a new site appears here only if it is
     * added to this list as well as declared as a field.
     */
    val RuSources: List<Source> = listOf(
        READMANGA,
        MINTMANGA,
        SELFMANGA,
        MANGALIB,
        HENTAILIB,
        REMANGA,
        DESU,
        MANGACHAN,
        YAOICHAN,
        HENTAICHAN,
        NINEMANGA_RU,
        NEWMANGA,
    )
}
