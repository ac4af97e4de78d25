/*
 * Unpacks a zip archive through ZipExtractor and reports the outcome as a MacleResult. The target
 * folder is the given root, or else the archive's parent directory. It is checked with
 * ZipExtractor.isInvalidPath before anything is created on disk, then created if absent.
 */
package com.huawei.astp.macle.util

import android.util.Log
import com.huawei.astp.macle.model.CallbackCodeEnum
import com.huawei.astp.macle.result.PlainMacleResult
import com.huawei.astp.macle.sdk.MacleResult
import java.io.File

/**
 * Extracts zip into rootFolder, or into the archive's parent directory; throws when neither is
 * available.
 */
fun unzipFile(zip: File, rootFolder: File? = null): MacleResult = with(zip) {
    Log.i("File.unzip", "begin unzip [$path] to [$rootFolder]")
    // A null parentFile with no rootFolder throws instead of returning a failure result.
    val rFolder = rootFolder ?: parentFile?.absolutePath?.let { File(it) }
    ?: run {
        Log.e("File.unzip", "unzip failed, rootFolder for File[$path] not found!")
        throw RuntimeException("rootFolder for File[$path] not found when Unzip!")
    }
    // This check runs before mkdirs, so a rejected path never gets directories created.
    if(ZipExtractor.isInvalidPath(rFolder.path)){
        Log.e("File.unzip","unzipLocationRoot invalid");
        return@with PlainMacleResult(CallbackCodeEnum.MINI_PROGRAM_UNZIP_FAIL.value,false,"unzipLocationRoot invalid");
    }
    Log.i("File.unzip", "find rootFolder[${rFolder.path}]")
    // make sure rootFolder exists
    if (!rFolder.exists()) {
        rFolder.mkdirs()
        Log.i("File.unzip", "rootFolder[${rFolder.path}] created.")
    }
    // Canonical paths are passed so that "." and ".." segments and symlinks are already resolved
    // when ZipExtractor compares locations.
    return@with ZipExtractor.unzip(canonicalPath, rFolder.canonicalPath, true);

}
