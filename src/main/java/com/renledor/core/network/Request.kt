/*
 * Shared request defaults: a cache policy that accepts responses up to ten minutes old, empty
 * headers and an empty form body.
 */
package com.renledor.core.network

import java.util.concurrent.TimeUnit
import okhttp3.CacheControl
import okhttp3.FormBody
import okhttp3.Headers

val DEFAULT_CACHE_CONTROL = CacheControl.Builder().maxAge(10, TimeUnit.MINUTES).build()

val DEFAULT_HEADERS = Headers.Builder().build()

val DEFAULT_BODY = FormBody.Builder().build()
