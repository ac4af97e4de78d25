package com.huawei.astp.macle.secure

/**
 * Matches a URL against the mini app's white list. A pattern matches a URL that begins with it;
 * "*" in a pattern stands for any run of characters, as in the host pattern *.example.com.
 */
object UrlMatcher {
    fun matchUrls(url: String, patterns: Array<String>): Boolean {
        return patterns.any { pattern ->
            val regex = pattern.split("*").joinToString(".*") { Regex.escape(it) }
            Regex("^$regex.*").matches(url)
        }
    }
}
