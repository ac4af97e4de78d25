package com.huawei.astp.macle.secure

/**
 * Matches a URL against the mini app's white list. A pattern matches a URL that begins with it;
 * a pattern that ends inside the host must be followed by "/", "?", "#" or the end of the URL;
 * "*" in a pattern stands for any run of characters other than "/", "?", "#" and "\",
 * as in the host pattern *.example.com.
 */
object UrlMatcher {
    fun matchUrls(url: String, patterns: Array<String>): Boolean {
        return patterns.any { pattern ->
            val regex = pattern.split("*").joinToString("[^/?#\\\\]*") { Regex.escape(it) }
            val end = if (pattern.substringAfter("://").any { it in "/?#" }) "" else "(?=[/?#]|$)"
            Regex("^$regex$end.*").matches(url)
        }
    }
}
