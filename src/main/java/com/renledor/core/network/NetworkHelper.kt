/*
 * Builds a single OkHttp client lazily on first access, using a WebView-backed cookie jar, a
 * user-agent interceptor, 40-second connect and read timeouts and a disk cache.
 */
package com.renledor.core.network

import android.content.Context
import com.renledor.core.network.cookie.AndroidCookieJar
import com.renledor.core.network.interceptors.UserAgentInterceptor
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.OkHttpClient

class NetworkHelper(
    context: Context
) {
    val cacheDir = File(context.cacheDir, "network_cache")

    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes, the most the disk cache may hold.
     */
    val cacheSize = 5L * 1024 * 1024

    val cookieManager = AndroidCookieJar()

    val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .cookieJar(cookieManager)
            .connectTimeout(40, TimeUnit.SECONDS)
            .readTimeout(40, TimeUnit.SECONDS)
            .addInterceptor(UserAgentInterceptor())
            .cache(Cache(cacheDir, cacheSize))
            .build()
    }
}
