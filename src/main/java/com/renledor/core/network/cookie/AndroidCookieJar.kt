/*
 * Bridges OkHttp cookies to Android's process-wide WebView CookieManager, so HTTP calls and web
 * views share a single cookie store.
 */
package com.renledor.core.network.cookie

import android.webkit.CookieManager
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

class AndroidCookieJar : CookieJar {

    val cookieManager: CookieManager = CookieManager.getInstance().apply {
        setAcceptCookie(true)
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val urlString = url.toString()
        // getCookie returns a "a=1; b=2" string or null; each piece is parsed again against the
        // URL, and pieces that fail to parse are dropped.
        return cookieManager.getCookie(urlString)?.split(';')?.mapNotNull {
            Cookie.parse(url, it)
        } ?: emptyList()
    }

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        if (cookies.isEmpty()) return
        val urlString = url.toString()
        cookies.forEach {
            cookieManager.setCookie(urlString, it.toString())
        }
    }
}
