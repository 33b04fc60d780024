package com.renledor.core.parser.repositories.ru

import com.google.common.primitives.Ints
import io.grpc.internal.LongCounterFactory
import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.nodes.Document

/**
 * The parse helpers of Ints and LongCounterFactory in the forms that the parsers of this package
 * call.
 */
object HtmlParser {
    fun parseHtml(html: String): Document = Ints.parseHtml(html)

    fun parseJson(json: String): JSONObject = Ints.parseJson(json)

    fun toHtml(html: String): Document = Ints.parseHtml(html)
}

fun String.parseJson(): JSONObject = Ints.parseJson(this)

fun String.parseJsonArray(): JSONArray = Ints.parseJsonArray(this)

fun String.urlEncoded(): String = LongCounterFactory.urlEncoded(this)

fun String.remove(): String = LongCounterFactory.removeHtml(this)

/**
 * The quoted value that follows key in a reader script, as in key"value" or key: "value".
 */
fun String.getDirOrUrl(key: String): String = substringAfter(key).substringAfter('"').substringBefore('"')
