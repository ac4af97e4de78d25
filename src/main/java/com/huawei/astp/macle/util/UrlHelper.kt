/*
 * Moves the query and fragment of url onto basePath, keeping them percent-encoded as they were.
 */
package com.huawei.astp.macle.util

import android.net.Uri

internal object UrlHelper {
    fun withQueryAndFragment(url: String, basePath: String): String {
        val uri = Uri.parse(url)
        // returns "" if there is no query
        val queryString = uri.encodedQuery ?: ""
        val fragment = uri.encodedFragment ?: ""
        // Example: page.html?x=1#top with basePath /index gives /index?x=1#top; an empty query or
        // fragment adds no separator.
        return "$basePath${if (queryString.isNotEmpty()) "?$queryString" else ""}" +
                (if (fragment.isEmpty()) "" else "#$fragment")
    }
}
