/*
 * Configures Glide for the app. Default requests decode bitmaps and GIFs as ARGB_8888 with a
 * 120-second timeout, PageDecoder is placed ahead of the built-in InputStream-to-Bitmap decoders,
 * and GlideUrl loading goes through an OkHttp client. That client's network interceptor wraps
 * every response body in OkHttpProgressResponseBody, whose reads report running byte counts to a
 * DispatchingProgressListener. The dispatcher looks up a UIonProgressListener by URL string in the
 * shared LISTENERS map, throttles calls by the listener's granularity using PROGRESSES, and posts
 * them to the main thread. Callers register in LISTENERS before the request and remove their
 * entries when it ends.
 */
package com.renledor.utils.glide

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.resource.bitmap.Downsampler
import com.bumptech.glide.load.resource.gif.GifOptions
import com.bumptech.glide.module.AppGlideModule
import com.bumptech.glide.request.RequestOptions
import java.io.InputStream
import java.util.Collections
import java.util.WeakHashMap
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Source
import okio.buffer

/**
 * Glide 加载器初始配置
 */
@com.bumptech.glide.annotation.GlideModule
class GlideModule : AppGlideModule() {
    override fun applyOptions(context: Context, builder: GlideBuilder) {
        val options =
            RequestOptions().set(Downsampler.DECODE_FORMAT, DecodeFormat.PREFER_ARGB_8888)
                .set(GifOptions.DECODE_FORMAT, DecodeFormat.PREFER_ARGB_8888)
                .timeout(120_000)
        builder.setDefaultRequestOptions(options)
    }

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        // prepend puts PageDecoder first, but Glide falls back to the other decoders whenever its
        // handles() returns false.
        registry.prepend(InputStream::class.java, Bitmap::class.java, PageDecoder(context))

        // OkHttp with progress listener
        val builder = OkHttpClient.Builder().addNetworkInterceptor {
            // Each network response is rebuilt with the same body wrapped for counting. A new
            // DispatchingProgressListener is made per response, but all of them share the static
            // maps.
            val originalResponse = it.proceed(it.request())
            return@addNetworkInterceptor originalResponse.newBuilder().body(
                OkHttpProgressResponseBody(
                    it.request().url,
                    originalResponse.body!!,
                    DispatchingProgressListener()
                )
            ).build()
        }

        registry.replace(GlideUrl::class.java, InputStream::class.java, OkHttpUrlLoader.Factory(builder.build()))
    }

    class OkHttpProgressResponseBody(
        val url: HttpUrl,
        val responseBody: ResponseBody,
        val progressListener: ResponseProgressListener
    ) : ResponseBody() {
        var bufferedSource: BufferedSource? = null

        override fun contentType(): MediaType? {
            return responseBody.contentType()
        }

        override fun contentLength(): Long {
            return responseBody.contentLength()
        }

        /**
         * The counting wrapper is created once and cached, so repeated calls share one running
         * total.
         */
        override fun source(): BufferedSource {
            if (bufferedSource == null) {
                bufferedSource = source(responseBody.source()).buffer()
            }
            return bufferedSource!!
        }

        private fun source(source: Source): Source {
            return object : ForwardingSource(source) {
                var totalBytesRead = 0L

                override fun read(sink: Buffer, byteCount: Long): Long {
                    val bytesRead = super.read(sink, byteCount)
                    val fullLength = responseBody.contentLength()
                    // At end of stream (-1) the total is set to the reported length, so the last
                    // update has bytesRead equal to contentLength.
                    if (bytesRead == -1L) {
                        totalBytesRead = fullLength
                    } else {
                        totalBytesRead += bytesRead
                    }
                    progressListener.update(url, totalBytesRead, fullLength)
                    return bytesRead
                }
            }
        }
    }

    interface ResponseProgressListener {
        fun update(url: HttpUrl, bytesRead: Long, contentLength: Long)
    }

    class DispatchingProgressListener : ResponseProgressListener {
        /**
         * read() runs on OkHttp's thread, so callbacks are posted to the main looper and listeners
         * can touch views.
         */
        val handler: Handler = Handler(Looper.getMainLooper())

        override fun update(url: HttpUrl, bytesRead: Long, contentLength: Long) {
            val key = url.toString()
            val listener = LISTENERS[key] ?: return

            // Once the count reaches the length, the map entries are removed, but the listener
            // fetched above still gets this final update. A length of -1 also meets this test on
            // the first read.
            if (contentLength <= bytesRead) {
                LISTENERS.remove(key)
                PROGRESSES.remove(key)
            }

            if (listener.granualityPercentage != 0.0f) {
                var shouldCall = false

                if (bytesRead == 0L || contentLength == bytesRead) {
                    shouldCall = true
                } else {
                    var currentProgress =
                        (bytesRead * 100.0f / contentLength / listener.granualityPercentage).toLong()
                    if (!PROGRESSES.containsKey(key) || currentProgress != PROGRESSES[key]) {
                        PROGRESSES[key] = currentProgress
                        shouldCall = true
                    }
                }

                if (shouldCall) {
                    handler.post { listener.onProgress(bytesRead, contentLength) }
                }
            } else {
                // A granularity of zero turns throttling off and forwards every update.
                handler.post { listener.onProgress(bytesRead, contentLength) }
            }
        }

        companion object {
            // key: url, value: listener. Both maps are synchronized: network threads and the
            // main thread change them.
            val LISTENERS: MutableMap<String, UIonProgressListener> = Collections.synchronizedMap(WeakHashMap())

            // key: url, value: lastProgress
            val PROGRESSES: MutableMap<String, Long> = Collections.synchronizedMap(WeakHashMap())
        }
    }

    interface UIonProgressListener {
        val granualityPercentage: Float

        fun onProgress(bytesRead: Long, expectedLength: Long)
    }
}
