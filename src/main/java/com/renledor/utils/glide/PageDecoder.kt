/*
 * Decodes an image stream into a Bitmap. It shrinks the image by powers of two when the image is
 * both larger than the screen size stored in default preferences and too large in memory. It runs
 * only for requests that set PAGE_DECODER to true.
 */
package com.renledor.utils.glide

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.preference.PreferenceManager
import com.bumptech.glide.load.Option
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.ResourceDecoder
import com.bumptech.glide.load.engine.Resource
import com.bumptech.glide.load.resource.SimpleResource
import com.renledor.core.preference.PreferenceHelper
import java.io.IOException
import java.io.InputStream

class PageDecoder(val context: Context) : ResourceDecoder<InputStream, Bitmap> {
    val prefHelper:PreferenceHelper

    init {
        prefHelper = PreferenceHelper
    }

    override fun handles(source: InputStream, options: Options): Boolean {
        // A missing option counts as false, so other requests fall through to Glide's standard
        // decoders.
        return options[PAGE_DECODER] ?: false
    }

    @Throws(IOException::class)
    override fun decode(source: InputStream, width: Int, height: Int, options: Options): Resource<Bitmap> {
        //读取图片尺寸
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true

        BitmapFactory.decodeStream(source, null, options)

        val outHeight = options.outHeight
        val outWidth = options.outWidth
        val phoneHeight = PreferenceManager.getDefaultSharedPreferences(context).getInt("height", 1280)
        val phoneWidth = PreferenceManager.getDefaultSharedPreferences(context).getInt("width",720)

        var inSampleSize = 1
        if (outHeight > phoneHeight || outWidth > phoneWidth) {
            var reqWidth = outWidth
            var reqHeight = outHeight
            // Doubles inSampleSize until width*height*4 fits in 90*1024*1024 bytes. For example,
            // 6000x4000 needs 96,000,000 bytes, so the sample size becomes 2, and 3000x2000 then
            // needs 24,000,000. An image over the screen size but within the limit keeps size 1.
            while (reqWidth * reqHeight * 4 > 90 * 1024 * 1024) {
                inSampleSize *= 2
                reqWidth = outWidth / inSampleSize
                reqHeight = outHeight / inSampleSize
            }
        }

        //加载图片
        options.inSampleSize = inSampleSize
        options.inJustDecodeBounds = false
        // Rewinds the stream that the bounds pass consumed, so the full decode starts at the first
        // byte.
        source.reset()
        val bitmap = BitmapFactory.decodeStream(source, null, options)
        return SimpleResource(bitmap!!)
    }

    companion object {
        @JvmField
        val PAGE_DECODER = Option.memory<Boolean>("abc")
    }
}
