/*
 * Rebuilds a page URL so its path goes through PagePathUtils.stripHtmlSuffix and then
 * appendHtmlSuffix, and UrlHelper attaches the original URL's query and fragment; an empty URL
 * returns an empty string.
 */
package com.huawei.astp.macle.util

import android.net.Uri
import android.text.TextUtils
import com.huawei.astp.macle.engine.PagePathUtils

object PagePathResolver {
    fun resolvePagePath(pageUrl: String): String {
        if (TextUtils.isEmpty(pageUrl)) {
            return ""
        }
        val pagePath = Uri.parse(pageUrl).path!!
        return UrlHelper.withQueryAndFragment(
            pageUrl,
            PagePathUtils.appendHtmlSuffix(PagePathUtils.stripHtmlSuffix(pagePath)),
        )
    }
}
