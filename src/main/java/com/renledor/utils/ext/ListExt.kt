/*
 * Helpers for filtering manga lists and for pulling text out of jsoup rows whose text contains one
 * of the given keys. The row helpers check each row against every key, so the last match
 * overwrites earlier ones.
 */
package com.renledor.utils.ext

import com.google.common.primitives.Ints
import com.renledor.core.db.model.AllManga
import com.renledor.core.db.model.NewManga
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element

/**
 * Returns a copy of the receiver without the items found in list. AllManga items are matched by
 * equality and NewManga items by name; the NewManga case casts every element of list to NewManga.
 * Items of other types are kept.
 */
fun <T> List<T>.deleteDup(list: List<T>): List<T> {
    val modifiableList = ArrayList<T>()
    modifiableList.addAll(this)
    for (item in this) {
        when (item) {
            is AllManga -> if (list.contains(item)) {
                modifiableList.remove(item)
            }
            is NewManga -> list.forEach {
                if ((it as NewManga).name == item.name)
                    modifiableList.remove(item)
            }
        }
    }
    return modifiableList
}

/**
 * Returns the link texts, or the td.item2 cell texts, of the last matching row; empty when no row
 * matches.
 */
fun List<Element>.eachTextIf(value: List<String>, bylink: Boolean): List<String> {
    var elements = emptyList<String>()
    for (item in this) {
        for (key in value) {
            if (item.text().contains(key)) {
				elements = if (bylink) item.select("a").eachText() else item.select("td[class=item2]").eachText()
            }
        }
    }
    return elements
}

/**
 * mode picks the extraction: 1 text without the download label, 2 key plus text after ';', 3
 * quoted text of the show span, 4 status or name. Last match wins; empty if none.
 */
fun List<Element>.textIf(value: List<String>, mode: Int = 1): String {
    var string = ""
    for (item in this) {
        for (element in value) {
            if (item.text().contains(element)) {
            	string = when (mode) {
					1 -> item.text().replace("Download Manga", "")
					// For example, key "Author" on row text "Author;X" gives "Author: X"; without
					// ';' the whole row text follows.
					2 -> "$element: "+ item.text().substringAfter(";")
					3 -> item.select("span[id=show]").text().substringAfter("\"").substringBefore("\"").remove()
					4 -> if (item.text().contains("Ongoing")) "Status(s):Ongoing" else item.text().remove().replace("Alternative Name:","")
					else -> ""
				}
            }
        }
    }
    return string
}

/**
 * Swaps a few exact strings for fixed replacements; any other string is returned unchanged.
 */
fun String.remove() : String {
	return when(this) {
		"Alternative Name: Arshi" -> return "Arshi"
		"Alternative Name: Arische" -> return "Arisheue"
		"Artist(s): Kawashima Satoshi" -> return "Satoshi Kawashima"
		"Artist(s): Slow Curve" -> return "Slow Curve"
		"Artist(s): Aoi Sekiya" -> return "Aoi Sekiya"
		"Alternative Name: KyouAiShi" -> return "KyouAiShi"
		"Genre(s): Slice of Life" ->  return "Slice Life"
		else -> return this
	}

}

fun String.parseHtml(): Document = Ints.parseHtml(this)
