/*
 * Defines fixed Source records for two English-language sites and collects them in a list, so
 * callers can refer to one site directly or iterate both.
 */
package com.renledor.core.parser.sites

import com.renledor.core.db.model.Source

object EnSources {
    val NINEMANGA_EN = Source(
        url = "https://ninemanga.com",
        name = "NineManga",
        icon = "https://ninemanga.com/favicon.png"
    )
    val MANGATOWN = Source(
        url = "https://www.mangatown.com",
        name = "MangaTown",
        icon = "https://static.mangatown.com/v20201013/mangatown/images/favicon.ico"
    )
    val EnSources: List<Source> = listOf(
        NINEMANGA_EN,
        MANGATOWN,
    )
}
