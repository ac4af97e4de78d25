/*
 * A BasePage that registers its own path on construction and loads HTML by navigating with the
 * appLaunch type.
 */
package com.huawei.astp.macle.engine

import android.annotation.SuppressLint
import android.content.Context

@SuppressLint("ViewConstructor")
class SinglePage(
    pagePath: String, context: Context, viewNative: ViewEngine, isEntryPage: Boolean
) : BasePage(pagePath, context, viewNative, isEntryPage) {

    init {
        addPage(pagePath)
    }

    override fun loadHtml(htmlUrl: String) {
        navigate(htmlUrl, "appLaunch")
    }

}
