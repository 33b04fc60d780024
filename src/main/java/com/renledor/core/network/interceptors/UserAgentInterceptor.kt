/*
 * Gives outgoing requests a fixed browser-style User-Agent when they lack one, and leaves any
 * non-empty value untouched.
 */
package com.renledor.core.network.interceptors

import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

class UserAgentInterceptor() : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val userAgent = originalRequest.header("User-Agent")
        // An empty header counts as missing; removing it first keeps addHeader from leaving the
        // empty value beside the new one.
        val newRequest = if (userAgent.isNullOrEmpty()) {
            originalRequest.newBuilder()
                .removeHeader("User-Agent")
                .addHeader("User-Agent", USER_AGENT)
                .build()
        } else {
            originalRequest
        }

        return chain.proceed(newRequest)
    }

    private val USER_AGENT =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/95.0.4638.69 Safari/537.36"
}
