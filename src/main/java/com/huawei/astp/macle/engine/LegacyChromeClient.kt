package com.huawei.astp.macle.engine

import android.content.Context
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

/**
 * Chrome client of the WebViews of LEGACY mini apps: their console goes to logcat.
 */
class LegacyChromeClient(private val context: Context) : WebChromeClient() {
    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        consoleMessage?.let { Log.d("LegacyChromeClient", "${context.javaClass.simpleName}: ${it.message()}") }
        return super.onConsoleMessage(consoleMessage)
    }
}
