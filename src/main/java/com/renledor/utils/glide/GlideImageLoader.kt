/*
 * Shows one Page in a SubsamplingScaleImageView. load registers a per-percent progress callback
 * keyed by the page URL, downloads the original image to a file through Glide, and hands that
 * file's path to the view. While the download runs, the progress bar is shown and the image view
 * is hidden. Both Glide callbacks drop the URL's progress entries and call onFinished to swap the
 * views back, and a failure also shows a retry button that calls load again with the same page.
 * Progress reaches the bar through the shared maps in GlideModule.DispatchingProgressListener, so
 * the URL used as the key here has to match the request URL string that the network layer reports.
 */
package com.renledor.utils.glide

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.core.view.isGone
import androidx.core.view.isVisible
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.renledor.core.db.model.Page
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import java.io.File

class GlideImageLoader(
    val imageView: SubsamplingScaleImageView?,
    val progressBar: ProgressBar?,
    val layout: LinearLayout? = null,
) {
    /**
     * Ends the loading state on success and on failure alike: it hides the optional overlay layout
     * and the progress bar and shows the image view.
     */
    private fun onFinished() {
        layout?.isGone = true
        progressBar?.isGone = true
        imageView?.isVisible = true
    }

    fun load(page: Page?, retryButton: Button?) {
        // A null page leaves every view as it is, so nothing is shown as loading.
        if (page == null) return

        progressBar?.isVisible = true
        imageView?.isGone = true

        // 关联进度监听器
        GlideModule.DispatchingProgressListener.LISTENERS[page.url] =
            object : GlideModule.UIonProgressListener {
                override val granualityPercentage = 1.0f

                override fun onProgress(bytesRead: Long, expectedLength: Long) {
                    if (expectedLength != 0L) {
                        // Whole-percent progress in Long arithmetic: 512 of 2048 bytes gives
                        // 100*512/2048 = 25. The zero check avoids dividing by zero.
                        progressBar?.progress = (100 * bytesRead / expectedLength).toInt()
                    }
                }
            }

        imageView?.run {
            // Drops the previously shown image before the new request starts, so a reused view
            // does not keep showing the old page.
            recycle()

            // 加载图片
            val request = GlideApp.with(this).downloadOnly()
                .load(
                    if (page.url.startsWith("/")) {
                    // A URL that starts with a slash is passed as a plain string and gets no extra
                    // headers. Any other URL becomes a GlideUrl that carries Referer and Accept
                    // headers.
                    page.url
                } else {
                    GlideUrl(
                        page.url,
                        LazyHeaders.Builder().run {
                            addHeader("Referer", page.referer)
                            addHeader("Accept", "image/webp,image/png;q=0.9,image/jpeg,*/*;q=0.8")
                            build()
                        },
                    )
                },
                )
                .apply(GlideOptions.option(PageDecoder.PAGE_DECODER, true))
                .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                .listener(object : RequestListener<File> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<File>,
                        isFirstResource: Boolean,
                    ): Boolean {
                        // 清除监听器
                        GlideModule.DispatchingProgressListener.LISTENERS.remove(page.url)
                        GlideModule.DispatchingProgressListener.PROGRESSES.remove(page.url)

                        onFinished()

                        // 显示重试按钮
                        retryButton?.isVisible = true
                        // Each failure installs a fresh click handler. The click shows the
                        // progress bar again and restarts load, which registers again the progress
                        // callback removed above.
                        retryButton?.setOnClickListener(
                            object : View.OnClickListener {
                                override fun onClick(v: View) {
                                    progressBar?.isVisible = true
                                    retryButton?.visibility = View.GONE

                                    // 重新加载请求
                                    load(page, retryButton)
                                }
                            },
                        )

                        // Returning false lets Glide go on to notify the target as well.
                        return false
                    }

                    override fun onResourceReady(
                        resource: File,
                        model: Any,
                        target: Target<File>,
                        dataSource: DataSource,
                        isFirstResource: Boolean,
                    ): Boolean {
                        // 清除监听器
                        GlideModule.DispatchingProgressListener.LISTENERS.remove(page.url)
                        GlideModule.DispatchingProgressListener.PROGRESSES.remove(page.url)
                        retryButton?.isGone = true

                        onFinished()

                        return false
                    }
                })
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .skipMemoryCache(false)

            // downloadOnly yields the cached File of the original data (DATA disk cache,
            // SIZE_ORIGINAL), and the view decodes that file itself from its absolute path.
            request.into(object : com.bumptech.glide.request.target.SimpleTarget<File>() {
                override fun onResourceReady(
                    resource: File,
                    transition: com.bumptech.glide.request.transition.Transition<in File>?,
                ) {
                    // 显示图片
                    setImage(ImageSource.uri(resource.absolutePath))
                }
            })
        }
    }
}
