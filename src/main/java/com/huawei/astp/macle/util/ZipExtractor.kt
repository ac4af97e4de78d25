package com.huawei.astp.macle.util

import android.util.Log
import com.huawei.astp.macle.model.CallbackCodeEnum
import com.huawei.astp.macle.result.PlainMacleResult
import com.huawei.astp.macle.sdk.MacleResult
import com.huawei.astp.macle.util.file.FileUtils
import java.io.File
import java.io.IOException
import java.util.zip.ZipFile

object ZipExtractor {
    private const val TAG = "ZipExtractor"

    /**
     * A blank path, or one that climbs to a parent ("..", also URL-encoded) or carries a NUL, is
     * invalid.
     */
    fun isInvalidPath(path: String): Boolean = path.isBlank() || !FileUtils.isSafePath(path)

    /**
     * Unpacks zipPath into destDir. Every entry is checked first, so an archive with an entry that
     * would land outside destDir writes nothing. deleteZip removes the archive after a successful
     * unpack.
     */
    fun unzip(zipPath: String, destDir: String, deleteZip: Boolean): MacleResult {
        val dest = File(destDir).canonicalFile
        try {
            ZipFile(zipPath).use { zip ->
                val entries = zip.entries().toList()
                val bad = entries.firstOrNull {
                    isInvalidPath(it.name) ||
                        !File(dest, it.name).canonicalPath.startsWith(dest.path + File.separator)
                }
                if (bad != null) {
                    return fail("invalid entry [${bad.name}]")
                }
                for (entry in entries) {
                    val target = File(dest, entry.name)
                    if (entry.isDirectory) {
                        target.mkdirs()
                        continue
                    }
                    target.parentFile?.mkdirs()
                    zip.getInputStream(entry).use { input ->
                        target.outputStream().use { input.copyTo(it) }
                    }
                }
            }
        } catch (e: IOException) {
            return fail("unzip failed: ${e.javaClass.simpleName}")
        }
        if (deleteZip) {
            File(zipPath).delete()
        }
        return PlainMacleResult(CallbackCodeEnum.SUCCESS.value, true, "unzip success")
    }

    private fun fail(info: String): MacleResult {
        Log.e(TAG, info)
        return PlainMacleResult(CallbackCodeEnum.MINI_PROGRAM_UNZIP_FAIL.value, false, info)
    }
}
