package io.grpc.internal

import java.net.URLEncoder
import org.jsoup.Jsoup

/**
 * The app's own text helpers; the name is a shrinker's.
 */
object LongCounterFactory {
    /**
     * The code query value of a social-login redirect.
     */
    fun getCodeAuth(url: String): String = url.substringAfter("code=").substringBefore('&')

    /**
     * A null query is sent as an empty one.
     */
    fun urlEncoded(query: String?): String = URLEncoder.encode(query.orEmpty(), "UTF-8")

    /**
     * Removes the markup from a description, leaving its plain text.
     */
    fun removeHtml(text: String): String = Jsoup.parse(text).text()
}
