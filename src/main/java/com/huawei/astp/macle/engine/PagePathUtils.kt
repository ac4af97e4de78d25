package com.huawei.astp.macle.engine

/**
 * Utility functions for page path manipulation.
 */
object PagePathUtils {

    /**
     * Cuts at the first dot of any kind, e.g. "a/b.v2.html" becomes "a/b".
     */
    fun stripHtmlSuffix(html: String) = html.substringBefore('.')

    fun appendHtmlSuffix(path: String) = "$path.html"
}
