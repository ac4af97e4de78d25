/*
 * File helpers for copying with overwrite and for reading a whole AppFileDir into a String. A path
 * check percent-decodes a string and rejects patterns that look like traversal. copyFileNio uses
 * java.nio on API 26 and later and falls back to copyFile below that.
 */
package com.huawei.astp.macle.util.file

import android.os.Build
import java.io.File
import java.io.FileInputStream
import java.net.URLDecoder
import java.nio.charset.Charset
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import kotlin.io.NoSuchFileException

object FileUtils {
    fun copyFile(source: String, target: String) {
        val _source = File(source)
        val _target = File(target)
        // Identical path strings return early, before checking that the source exists.
        if (source == target) {
            return
        }
        if (!_source.exists()) {
            throw NoSuchFileException(_source, reason = "The source file doesn't exist.")
        }
        _source.copyTo(_target, overwrite = true)
    }

    fun readFileAsString(path: AppFileDir, charset: Charset): String {
        return FileInputStream(path.toFile2()).use { String(it.readBytes(), charset) }
    }

    fun isSafePath(path: String?): Boolean {
        var path = path
        if (path == null || path == "") {
            return true // assume no problems with future parsing.
        }
        // Encode the part of '%' which exists abnormally in path, Only encode '%' that are not followed by two hex digits
        if (path.contains("%")) {
            // Matches a % that is not followed by two hex digits. For example, "a%zz" becomes
            // "a%25zz" and decodes back to "a%zz" instead of making URLDecoder throw.
            val regexExit:Regex = "%(?![0-9a-fA-F]{2})".toRegex()
            path=path.replace(regexExit,"%25")
        }
        path = URLDecoder.decode(path, "utf-8");
        // The checks run after decoding, so "%2e%2e" turns into ".." and is rejected.
        if (path.contains("..") || path.contains("./")
            || path.contains(".\\.\\") || path.contains("%00")
        ) {
            return false
        }
        return true
    }

    fun copyFileNio(source: String, target: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Files.copy(Paths.get(source), Paths.get(target), StandardCopyOption.REPLACE_EXISTING)
        } else {
            copyFile(source, target)
        }
    }
}
