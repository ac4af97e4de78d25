package com.huawei.astp.macle.ui

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.widget.Toolbar

/**
 * Keeps the embedded page's links in its own web view and shows the loaded page's title in the
 * toolbar.
 */
class MacleEmbededWebViewClient(private val toolbar: Toolbar) : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        toolbar.title = view.title ?: ""
    }
}
