/*
 * Shows web content from the URL passed in the "url" intent extra inside a WebView under a toolbar
 * with a close icon. Both WebView clients share that toolbar, and the back key walks back through
 * page history before leaving the screen.
 */
package com.huawei.astp.macle.ui

import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import com.huawei.astp.macle.R

class MacleEmbededWebActivity : BaseActivity() {
    companion object {
        private const val TAG = "MacleEmbededWebActivity"
    }

    /**
     * The back key first steps back through the WebView's history, and only hands off to the
     * inherited handling when there is no earlier page.
     */
    override fun onBackPressed() {
        val webView = findViewById<WebView>(R.id.webview)

        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_macle_embeded_web)
        val toolbar = findViewById<Toolbar>(R.id.my_toolbar)
        toolbar.elevation = 0f
        toolbar.title = ""
        setSupportActionBar(toolbar)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The close icon finishes the activity at once, whatever the page history, unlike the back
        // key.
        toolbar.setNavigationIcon(R.drawable.close)
        toolbar.setNavigationOnClickListener {
            finish()
        }

        val myWebView: WebView = findViewById(R.id.webview)
        // Remote debugging, password saving, file and content access and geolocation are all
        // switched off, and JavaScript is the only capability enabled here.
        WebView.setWebContentsDebuggingEnabled(false)
        myWebView.settings.savePassword = false
        myWebView.settings.javaScriptEnabled = true
        myWebView.settings.allowFileAccess = false
        myWebView.settings.allowFileAccessFromFileURLs = false
        myWebView.settings.allowUniversalAccessFromFileURLs = false
        myWebView.settings.allowContentAccess = false
        myWebView.settings.setGeolocationEnabled(false)
        // Both clients get the same toolbar instance, whose title was cleared above.
        myWebView.webViewClient = MacleEmbededWebViewClient(toolbar)
        myWebView.webChromeClient = MacleEmbededWebChromeClient(toolbar)
        val extraUrl = intent.getStringExtra("url")
        // Without a "url" extra nothing is loaded and the WebView stays empty.
        if (extraUrl != null) {
            myWebView.loadUrl(extraUrl)
        }

    }


}
