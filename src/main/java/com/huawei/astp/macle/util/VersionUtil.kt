/*
 * Compares dotted numeric versions after an optional Macle_ prefix, returning 1, -1 or 0; a string
 * without the prefix is used whole.
 */
package com.huawei.astp.macle.util

object VersionUtil {
    fun compareVersions(version1: String, version2: String): Int {
        val v1Core = version1.substringAfter("Macle_").split(".")
        val v2Core = version2.substringAfter("Macle_").split(".")
        // Missing parts count as 0, so 1.2 equals Macle_1.2.0 and 1.10 beats 1.9; a non-numeric
        // part makes toInt throw NumberFormatException to the caller.
        for (i in 0 until maxOf(v1Core.size, v2Core.size)) {
            val v1 = if (i < v1Core.size) v1Core[i].toInt() else 0
            val v2 = if (i < v2Core.size) v2Core[i].toInt() else 0
            if (v1 > v2) return 1
            if (v1 < v2) return -1
        }
        return 0
    }
}
