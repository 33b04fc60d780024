/*
 * Forwards WebView page events to a BrowserInterface. Page start and finish toggle the loading
 * state, and the first visible commit reports the title. Navigation to the social-login return URL
 * is caught, and its code is passed on instead of the page being loaded.
 */
package com.renledor.ui.browser.client

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.renledor.utils.interfaces.BrowserInterface

import io.grpc.internal.LongCounterFactory

class BrowserClient(val listener: BrowserInterface): WebViewClient() {
    override fun onPageCommitVisible(view: WebView, url: String?) {
        super.onPageCommitVisible(view, url)
        listener.onTitleChanged(view.title ?: "", url)
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        listener.onLoadingStateChanged(false)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        listener.onLoadingStateChanged(true)
    }

    /**
     * Returning true stops the WebView from loading the matched URL, and any other URL loads
     * normally. A null request becomes the text "null" and never matches.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request?.url.toString()
        if (url.contains("https://remanga.org/social?code=")) {
            listener.getCode(LongCounterFactory.getCodeAuth(url))
            return true
        }
        return false
    }

    /**
     * The same check for the older string-based callback, so the code is caught on either path.
     */
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        return if (url.contains("https://remanga.org/social?code=")) {
            listener.getCode(LongCounterFactory.getCodeAuth(url))
            true
        } else false
    }

}
