package com.huawei.astp.macle.ui

import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar

/**
 * Shows the embedded page's title in the toolbar as soon as the page reports it.
 */
class MacleEmbededWebChromeClient(private val toolbar: Toolbar) : WebChromeClient() {
    override fun onReceivedTitle(view: WebView, title: String?) {
        super.onReceivedTitle(view, title)
        toolbar.title = title ?: ""
    }
}
