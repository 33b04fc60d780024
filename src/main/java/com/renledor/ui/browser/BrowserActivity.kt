/*
 * Hosts an in-app WebView for social login. It loads the URL carried by the launching intent, and
 * BrowserClient reports page loading, titles and any intercepted auth code back through
 * BrowserInterface. When a code arrives, getCode sends it with the provider extra to ApiHelper on
 * a background coroutine and then closes the activity. newIntent builds the intent, with the URL
 * as data and the provider as an extra.
 */
package com.renledor.ui.browser

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope

import com.renledor.R
import com.renledor.core.network.NetworkHelper
import com.renledor.core.network.api.ApiHelper
import com.renledor.ui.base.activity.BaseActivity
import com.renledor.ui.browser.client.BrowserClient
import com.renledor.utils.interfaces.BrowserInterface

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BrowserActivity: BaseActivity(), BrowserInterface {

    override fun chooseTheme() {
        super.chooseTheme()
        findViewById<Toolbar>(R.id.toolbar_browser).backgroundTintList = themeHelper.colorBars
        findViewById<ImageButton>(R.id.back).backgroundTintList = themeHelper.colorBars
        findViewById<ImageButton>(R.id.back).imageTintList = themeHelper.colorImageButton
        findViewById<TextView>(R.id.title_browser).setTextColor(themeHelper.colorText)
    }

    /**
     * The outcome does not change the flow: a thrown exception is only printed, and finish runs on
     * the main thread either way.
     */
    override fun getCode(code: String) {
        // May be null, because newIntent accepts a null provider.
        val provider = intent.getStringExtra("provider")
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                ApiHelper.authUserSocial(this@BrowserActivity, NetworkHelper(this@BrowserActivity).client, code, provider)
            } catch (t: Exception) {
                t.printStackTrace()
            }
            withContext(Dispatchers.Main) {
                finish()
            }
        }
    }

    /**
     * Back steps through the WebView history first, and leaves the activity only when there is no
     * earlier page.
     */
    override fun onBackPressed() {
        if (findViewById<WebView>(R.id.webView).canGoBack()) findViewById<WebView>(R.id.webView).goBack()
        else onBackPressedDispatcher.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.browser)

        val webView = findViewById<WebView>(R.id.webView)
        webView.settings.apply {
            // Presents a desktop browser user agent to the loaded pages.
            userAgentString = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/95.0.4638.69 Safari/537.36"
            javaScriptEnabled = true
            domStorageEnabled = true
            builtInZoomControls = true
            setSupportZoom(true)
        }
        webView.webViewClient = BrowserClient(this)
        val url = intent?.dataString
        // With no URL there is nothing to load, so the activity closes at once.
        if (url.isNullOrEmpty()) finishAfterTransition() else {
            webView.loadUrl(url)
        }

        findViewById<ImageButton>(R.id.back).setOnClickListener { finish() }
    }

    override fun onLoadingStateChanged(isLoading: Boolean) {
        val progress = findViewById<ProgressBar>(R.id.progressBar)
        progress.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    /**
     * Pauses the WebView's page processing along with the activity, and onResume restarts it.
     */
    override fun onPause() {
        findViewById<WebView>(R.id.webView).onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        findViewById<WebView>(R.id.webView).onResume()
    }

    /**
     * The subtitle is not shown; BrowserClient fills it with the page URL.
     */
    override fun onTitleChanged(title: CharSequence?, subtitle: CharSequence?) {
        findViewById<TextView>(R.id.title_browser).text = title
    }

    companion object {
        fun newIntent(context: Context, url: String, provider: String?): Intent {
            return Intent(context, BrowserActivity::class.java).setData(Uri.parse(url))
                .putExtra("provider", provider)
        }
    }

}
