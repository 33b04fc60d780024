package com.renledor.core.network

import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

/**
 * Blocking requests that return the response body as text; call them off the main thread.
 */
object HttpHelper {
    val MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

    /**
     * token is the site's access token; when given it goes out as a bearer Authorization header.
     */
    fun httpGet(url: String, client: OkHttpClient, token: String? = null): String {
        val request = Request.Builder().url(url).headers(DEFAULT_HEADERS).cacheControl(DEFAULT_CACHE_CONTROL)
        token?.let { request.header("Authorization", "bearer $it") }
        // An unsuccessful reply fails the request instead of being read as the page.
        return client.newCall(request.build()).execute().use {
            if (!it.isSuccessful) throw IOException("HTTP ${it.code} for $url")
            it.body!!.string()
        }
    }

    fun httpPost(url: String, client: OkHttpClient, body: RequestBody = DEFAULT_BODY): String {
        val request = Request.Builder().url(url).headers(DEFAULT_HEADERS).post(body).build()
        return client.newCall(request).execute().use { it.body!!.string() }
    }
}
