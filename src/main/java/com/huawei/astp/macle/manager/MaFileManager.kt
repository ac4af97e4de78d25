package com.huawei.astp.macle.manager

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import androidx.core.content.FileProvider
import com.google.gson.Gson
import com.huawei.astp.macle.R
import com.huawei.astp.macle.model.SavedFileInfo
import com.huawei.astp.macle.sdk.MacleGui
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.store.AppDiskStore
import com.huawei.astp.macle.util.Digests
import com.huawei.astp.macle.util.file.AppFileDir
import com.huawei.astp.macle.util.file.FileUtils
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets

/**
 * appId selects the temp, store and usr directories, which are fetched from AppDiskStore once when
 * the manager is built.
 */
class MaFileManager(appId: String) {
    companion object MaFilePath {
        const val LOG_TAG = "MaFileManager"
        const val SCHEME_PREFIX = "mafile://"
        const val TEMP_PREFIX = "tmp_"
        const val STORE_PREFIX = "store_"
        const val USER_DIR = "usr"
        /**
         * 200 * 1024 * 1024 = 209,715,200 bytes, checked against a temp file's length before
         * saveFile copies it into the store.
         */
        const val MAX_SAVE_SIZE = 200 * 1024 * 1024
        /**
         * 10 * 1024 * 1024 = 10,485,760. writeFile compares it with a character or element count,
         * and copyFile compares it with the source file's byte length.
         */
        const val MAX_WRITE_SIZE = 10 * 1024 * 1024

        /**
         * Example: "a.txt" becomes "tmp_a.txt".
         */
        fun toTempFileName(fileName: String): String {
            return "$TEMP_PREFIX$fileName"
        }

        fun toTempFileUrl(fileName: String): String {
            return "$SCHEME_PREFIX${toTempFileName(fileName)}"
        }

        fun stripScheme(filePath: String): String {
            return filePath.substring(SCHEME_PREFIX.length)
        }

        fun isStorePath(filePath: String): Boolean {
            return filePath.startsWith("$SCHEME_PREFIX$STORE_PREFIX")
        }

        fun isTempPath(filePath: String): Boolean {
            return filePath.startsWith("$SCHEME_PREFIX$TEMP_PREFIX")
        }

        fun isUserPath(filePath: String): Boolean {
            return filePath.startsWith("$SCHEME_PREFIX$USER_DIR/") || filePath == SCHEME_PREFIX + USER_DIR
        }

        fun isTempOrStorePath(filePath: String): Boolean {
            return isTempPath(filePath) || isStorePath(filePath)
        }

        /**
         * Returns the companion object itself.
         */
        val PATHS: MaFilePath
            get() = this

        fun toVirtualPath(fileName: String): String = toTempFileUrl(fileName)

        fun toRelativePath(fileName: String): String = toTempFileName(fileName)

        fun normalizeFileName(fileName: String): String = toTempFileName(fileName)

        fun isLocalPath(filePath: String): Boolean = isTempOrStorePath(filePath)

        fun isMacleResource(url: String): Boolean = url.startsWith(SCHEME_PREFIX)

        fun buildStoreFileName(fileName: String): String = "$SCHEME_PREFIX$STORE_PREFIX$fileName"

        /**
         * Shares its name with the instance getExistingFile, which returns a File. This one only
         * tests the prefix and never looks at the disk.
         */
        fun getExistingFile(filePath: String): Boolean = isTempOrStorePath(filePath)
    }

    /**
     * Assigned by handleCommand on every call. Reading it before the first call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var macleGui: MacleGui

    val tempDir: AppFileDir = AppDiskStore.getTempAppPath(appId)

    val storeDir: AppFileDir = AppDiskStore.getStorePath(appId)

    val userDir: AppFileDir = AppDiskStore.getUsrPath(appId)

    fun isFilePathExisting(filePath: String): Boolean {
        val isTempPath = isTempPath(filePath)
        val innerFilePath = stripScheme(filePath)
        val dir = if (isTempPath) tempDir else storeDir
        return dir.child(innerFilePath).toFile().exists()
    }

    // Rejects usr paths whose ".." segments climb above the usr root.
    fun isPathInsideUserDir(path: String): Boolean {
        // Non-usr paths pass here unchanged, and other checks judge them. Callers also pass
        // canonical disk paths, which never start with the scheme and so always return true.
        if (!isUserPath(path)) {
            return true
        }

        var depth = 0
        for (segment in path.substringAfter(SCHEME_PREFIX + USER_DIR).split("/")) {
            if (segment.isNotEmpty() && segment != ".") {
                if (segment == "..") {
                    depth--
                    if (depth < 0) {
                        return false
                    }
                } else {
                    depth++
                }
            }
        }

        return depth >= 0
    }

    /**
     * The checks run in order: empty, unsafe, then not a store url. The first failure is reported
     * through the callback and the function returns false. The else branch returns true from
     * inside the when, so reportFailure runs only on failure.
     */
    fun checkSavedFilePath(path: String, callback: MacleJsCallback): Boolean {
        val errMsg = when {
            TextUtils.isEmpty(path) -> "savedFilePathCheck:fail," +
                macleGui.hostActivity.getString(R.string.savedFilePathEmpty)
            !FileUtils.isSafePath(path) -> "savedFilePathCheck:fail, file path is unsafe"
            !isStorePath(path) -> "savedFilePathCheck:fail," +
                macleGui.hostActivity.getString(R.string.notASavedPath)
            else -> return true
        }
        reportFailure(errMsg, callback)
        return false
    }


    /**
     * Non-temp urls resolve against storeDir. isSafePath is applied to the resolved disk path, not
     * the url, and a missing or rejected file logs an error and yields null.
     */
    fun getExistingFile(url: String): File? {
        val isTempFile = isTempPath(url)
        val innerFilePath = stripScheme(url)

        val dir = if (isTempFile) tempDir else storeDir
        val appFile = dir.child(innerFilePath)

        return if (FileUtils.isSafePath(appFile.path()) && appFile.exists()) {
            appFile.toFile()
        } else {
            Log.e(LOG_TAG, "filePath is not exist or not safe")
            null
        }
    }

    /**
     * Accepts temp or store urls only. Messages carry the getFileInfo prefix because getFileInfo
     * is the caller.
     */
    fun checkLocalFilePath(filePath: String, callback: MacleJsCallback): Boolean {
        val errMsg = when {
            TextUtils.isEmpty(filePath) -> "getFileInfo:fail," +
                macleGui.hostActivity.getString(R.string.localFilePathEmpty)
            !FileUtils.isSafePath(filePath) -> "getFileInfo:fail, file path is unsafe"
            isStorePath(filePath) || isTempPath(filePath) -> return true
            else -> "getFileInfo:fail," + macleGui.hostActivity.getString(R.string.notALocalPath)
        }
        reportFailure(errMsg, callback)
        return false
    }

    /**
     * Accepts temp urls only, with saveFile-prefixed messages. It returns false after reporting,
     * so saveFile can return at once.
     */
    fun isTempPathValid(filePath: String, callback: MacleJsCallback): Boolean {
        val errMsg = when {
            TextUtils.isEmpty(filePath) -> "saveFile:fail," +
                macleGui.hostActivity.getString(R.string.tempFilePathEmpty)
            !FileUtils.isSafePath(filePath) -> "saveFile:fail, file path is unsafe"
            isTempPath(filePath) -> return true
            else -> "saveFile:fail," + macleGui.hostActivity.getString(R.string.notATempPath)
        }
        reportFailure(errMsg, callback)
        return false
    }

    /**
     * Moves a temp file into the store. It validates the url, checks existence and size, picks a
     * store name that does not collide, copies the file, replies with the new url and then deletes
     * the temp file.
     */
    fun saveFile(params: JSONObject, callback: MacleJsCallback) {
        val filePath = params.optString("tempFilePath", "")
        if (!isTempPathValid(filePath, callback)) {
            return
        }

        val innerFilePath = stripScheme(filePath)
        var tempFile = tempDir.child(innerFilePath).toFile()
        if (!tempFile.exists()) {
            val errMsg = "saveFile:fail," + macleGui.hostActivity.getString(R.string.tempFileNotExist)
            reportFailure(errMsg, callback)
            return
        }

        // The file's byte length is checked against MAX_SAVE_SIZE, so a file of 209,715,201 bytes
        // is refused.
        if (tempFile.length() > MAX_SAVE_SIZE) {
            val errMsg = "saveFile:fail," + macleGui.hostActivity.getString(R.string.saveFileExceedLimit)
            reportFailure(errMsg, callback)
            return
        }

        // replace swaps every "tmp_" in the name, not just the leading one. For example,
        // "tmp_x_tmp_y" becomes "store_x_store_y".
        var writeFileDiskPath = innerFilePath.replace(TEMP_PREFIX, STORE_PREFIX)
        var storeFile = storeDir.child(writeFileDiskPath)

        try {
            // On a name clash, the current milliseconds are inserted before the first dot. With a
            // value of 123, "store_a.tar.gz" becomes "store_a-123.tar.gz", and "store_a" becomes
            // "store_a-123".
            if (storeFile.exists()) {
                val appendFlag = System.currentTimeMillis()
                val fileNameWords = writeFileDiskPath.substringBefore('.')
                val extensionWord = writeFileDiskPath.substringAfter('.')
                writeFileDiskPath = if ('.' in writeFileDiskPath) {
                    "$fileNameWords-$appendFlag.$extensionWord"
                } else {
                    "$fileNameWords-$appendFlag"
                }
                storeFile = storeDir.child(writeFileDiskPath)
            }

            // The copy may overwrite an existing file. Success is sent before the temp file is
            // deleted, so a failed delete, whose result is ignored, does not change the reply.
            tempFile.copyTo(storeFile.toFile(), true)
            val response = JSONObject()
            response.put("savedFilePath", SCHEME_PREFIX + writeFileDiskPath)
            response.put("errMsg", "saveFile:ok")
            callback.success(response)

            tempFile.delete()
        } catch (exp: IOException) {
            val errMsg = "saveFile:fail"
            reportFailure(errMsg, callback)
        }
    }

    /**
     * walk goes through the store tree recursively, including its root. Only regular files are
     * listed, and each is named as the scheme plus the bare file name, so a nested file loses its
     * directory part. The list is serialised with Gson and re-parsed into a JSONArray, so the
     * entry keys come from SavedFileInfo's fields.
     */
    fun getSavedFileList(callback: MacleJsCallback) {
        val fileList = mutableListOf<SavedFileInfo>()
        for (file in storeDir.toFile().walk()) {
            if (file.isFile) {
                val savedFileInfo = SavedFileInfo(
                    SCHEME_PREFIX + file.name,
                    file.length(),
                    file.lastModified()
                )
                fileList.add(savedFileInfo)
            }
        }
        val gson = Gson()
        val fileJsonStr = gson.toJson(fileList)
        val response = JSONObject()
        response.put("fileList", JSONArray(fileJsonStr))
        response.put("errMsg", "getSavedFileList:ok")
        callback.success(response)
    }

    /**
     * Validates the url with checkSavedFilePath, then replies with the file's size and timestamp,
     * or fails if the file is missing.
     */
    fun getSavedFileInfo(params: JSONObject, callback: MacleJsCallback) {
        val filePath: String = params.optString("filePath", "")
        if (!checkSavedFilePath(filePath, callback)) {
            return
        }

        val innerFilePath = stripScheme(filePath)
        val file = storeDir.child(innerFilePath).toFile()
        if (!file.exists()) {
            val errMsg = "getSavedFileInfo:fail," + macleGui.hostActivity.getString(R.string.filePathIsNotExist)
            reportFailure(errMsg, callback)
            return
        }

        val response = JSONObject()
        response.put("size", file.length())
        // createTime is filled from lastModified, because java.io.File exposes no creation time.
        response.put("createTime", file.lastModified())
        response.put("errMsg", "getSavedFileInfo:ok")
        callback.success(response)
    }

    /**
     * Replies ok whether the file existed or not, and whether or not delete succeeded, so repeated
     * removals all succeed.
     */
    fun removeSavedFile(params: JSONObject, callback: MacleJsCallback) {
        val filePath: String = params.optString("filePath", "")
        if (!checkSavedFilePath(filePath, callback)) {
            return
        }

        val innerFilePath = stripScheme(filePath)
        val targetFileDesc = storeDir.child(innerFilePath).toFile()
        if (targetFileDesc.exists()) {
            targetFileDesc.delete()
        }

        val errMsg = JSONObject()
        errMsg.put("errMsg", "removeSavedFile:ok")
        callback.success(errMsg)
    }

    /**
     * Sends the reply for getFileInfo with the byte size and the digest string.
     */
    fun sendDigestResult(size: Long, digest: String, callback: MacleJsCallback) {
        val response = JSONObject()
        response.put("size", size)
        response.put("digest", digest)
        response.put("errMsg", "getFileInfo:ok")
        callback.success(response)
    }

    /**
     * Reads the whole file into memory before hashing. Algorithm names are matched exactly, so
     * "SHA256" is unsupported and is reported with the fileDigest:fail prefix.
     */
    fun computeDigest(file: File, digestAlgorithm: String, callback: MacleJsCallback) {
        val size = file.length()
        val fileRawData = file.readBytes()
        when (digestAlgorithm) {
            "sha256" -> {
                val digest = Digests.sha256(fileRawData)
                sendDigestResult(size, digest, callback)
                return
            }

            "md5" -> {
                val digest = Digests.md5(fileRawData)
                sendDigestResult(size, digest, callback)
                return
            }

            "sha1" -> {
                val digest = Digests.sha1(fileRawData)
                sendDigestResult(size, digest, callback)
                return
            }
        }

        reportFailure(
            "fileDigest:fail," + macleGui.hostActivity.getString(R.string.notSupportDigestAlgorithm),
            callback
        )
    }

    /**
     * The algorithm defaults to sha256 when the parameter is absent. The url must be a temp or
     * store url whose file exists.
     */
    fun getFileInfo(params: JSONObject, callback: MacleJsCallback) {
        val filePath: String = params.optString("filePath", "")
        val digestAlgorithm: String = params.optString("digestAlgorithm", "sha256")
        if (!checkLocalFilePath(filePath, callback)) {
            return
        }
        val innerFilePath = stripScheme(filePath)
        // checkLocalFilePath has already limited the url to temp or store, so a name without the
        // "tmp_" prefix is taken to be a store file.
        val dir = if (innerFilePath.startsWith(TEMP_PREFIX)) tempDir else storeDir
        val file = dir.child(innerFilePath).toFile()
        if (!file.exists()) {
            reportFailure(
                "getFileInfo:fail," + macleGui.hostActivity.getString(R.string.filePathIsNotExist),
                callback
            )
            return
        }
        computeDigest(file, digestAlgorithm, callback)
    }

    /**
     * Uses the gui argument rather than the macleGui field. The path must be non-empty, pass
     * isSafePath, be a temp or store url and exist. The type must map to a MIME type before a view
     * intent is started.
     */
    fun openDocument(gui: MacleGui, params: JSONObject, callback: MacleJsCallback) {
        val filePath: String = params.optString("filePath", "")
        if (filePath.isEmpty()) {
            reportFailure("OpenDocument:fail," + gui.hostActivity.getString(R.string.filePathEmpty), callback)
            return
        }

        if (!FileUtils.isSafePath(filePath)) {
            reportFailure("openDocument:fail, file path is unsafe", callback)
            return
        }
        if (!isTempPath(filePath) && !isStorePath(filePath)) {
            reportFailure(
                "OpenDocument:fail," + gui.hostActivity.getString(R.string.notLocalPath),
                callback
            )
            return
        }
        val innerFilePath = stripScheme(filePath)
        val dir = if (innerFilePath.startsWith(TEMP_PREFIX)) tempDir else storeDir

        val appFile = dir.child(innerFilePath)

        if (!appFile.toFile().exists()) {
            Log.e(LOG_TAG, "src file:" + filePath + " is not exsit")
            val callbackFail = JSONObject()
            callbackFail.put(
                "errMsg",
                "OpenDocument:fail," + gui.hostActivity.getString(R.string.fileNotExist)
            )
            callback.fail(callbackFail)
            return
        }

        // An explicit fileType wins over the name. File.extension is the text after the last dot,
        // or "" when there is none, and "" falls to the unsupported branch.
        val fileType: String = params.optString("fileType", appFile.toFile().extension)
        // The old and new Office extensions share one MIME type per family (doc/docx, xls/xlsx,
        // ppt/pptx). pdf has its own type, and any other value gives null.
        val mineType = when (fileType) {
            "doc" -> {
                "application/vnd.ms-word"
            }

            "docx" -> {
                "application/vnd.ms-word"
            }

            "xls" -> {
                "application/vnd.ms-excel"
            }

            "xlsx" -> {
                "application/vnd.ms-excel"
            }

            "ppt" -> {
                "application/vnd.ms-powerpoint"
            }

            "pptx" -> {
                "application/vnd.ms-powerpoint"
            }

            "pdf" -> {
                "application/pdf"
            }

            else -> {
                null
            }
        }

        if (mineType == null) {
            reportFailure(
                "OpenDocument:fail," + gui.hostActivity.getString(R.string.unSupportedFileType),
                callback
            )
            return
        }
        val intent = Intent(Intent.ACTION_VIEW)
        // NEW_TASK lets the viewer start in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        // From API 24, the file is copied into the share folder, overwriting any earlier copy of
        // the same name, and exposed as a content uri. The authority must match a FileProvider
        // declared as packageName + ".macle.fileprovider". FLAG_GRANT_READ_URI_PERMISSION lets the
        // viewer read that uri.
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The share copy keeps the inner name, for example "store_a.pdf", so opening the same
            // file twice reuses one share path.
            val shareFileName = innerFilePath
            val shareTmpDir = AppDiskStore.getShareFilesPath()
            val shareFileDir = shareTmpDir.child(shareFileName)
            val targetFile = appFile.toFile().copyTo(shareFileDir.toFile(), true)
            FileProvider.getUriForFile(
                gui.hostActivity.applicationContext,
                gui.hostActivity.packageName + ".macle.fileprovider",
                targetFile
            )
        } else {
            Uri.fromFile(appFile.toFile())
        }

        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.setDataAndType(uri, mineType)
        // Success is reported once startActivity returns. When no app handles the type,
        // ActivityNotFoundException's message becomes the failure text.
        try {
            gui.hostActivity.startActivity(intent)
            val callbackOk = JSONObject()
            callbackOk.put(
                "errMsg",
                "openDocument:ok"
            )
            callback.success(callbackOk)
        } catch (e: ActivityNotFoundException) {
            reportFailure(e.localizedMessage, callback)
        }
    }

    /**
     * Reads bytes from position for length, which defaults to the rest of the file. The reply
     * holds a byte array when encoding is empty, base64 text for "base64", or decoded text for any
     * other charset name.
     */
    fun readFile(params: JSONObject, callback: MacleJsCallback) {
        val filePath = params.optString("filePath")
        val offset = params.optLong("position")
        val encoding = params.optString("encoding")
        // An empty page path means only mafile urls and pagePath-free forms resolve. An unsafe
        // result becomes "", and File("") does not exist.
        val readFilePath = resolvePath(filePath, "")

        val file = File(readFilePath)
        if (!file.exists()) {
            val callbackMsg = JSONObject()
            callbackMsg.put("errMsg", "no such file or directory $filePath.")
            callback.fail(callbackMsg)
            return
        }
        // Called with userOnly false and isFileOp true, so temp, store and usr files can be read
        // but directories are refused.
        if (checkFileOperation(filePath, callback, "readFile", false, true)) return
        val fileSize = file.length()
        // position may equal the file size. In that case the default length is 0 and the reply is
        // empty.
        if (offset < 0 || offset > fileSize) {
            reportFailure("parameter error: parameter.position is out of range", callback)
            return
        }

        // check length parameter
        val length = params.optInt("length", (fileSize - offset).toInt())
        if (length < 0 || offset + length > fileSize || length > Int.MAX_VALUE) {
            reportFailure("parameter error: parameter.length is out of range", callback)
            return
        }
        // use closes the RandomAccessFile even if decoding throws.
        RandomAccessFile(file, "r").use { raf ->
            raf.seek(offset)

            val bytesRead = ByteArray(length)

            raf.read(bytesRead, 0, length)
            // Each byte is sent as an unsigned value, so byte -1 appears as 255.
            val response = if (TextUtils.isEmpty(encoding)) {
                val bytesArr = JSONArray()
                for (i in 0 until length) {
                    bytesArr.put(bytesRead[i].toUByte().toInt())
                }
                JSONObject().put("errMsg", "read file success").put("data", bytesArr)
            } else {
                val code = if (encoding == "base64") {
                    "utf8"
                } else {
                    encoding
                }
                val dataStr = if (encoding == "base64") {
                    // Base64.DEFAULT inserts line breaks, so long output is split across lines.
                    Base64.encodeToString(bytesRead, Base64.DEFAULT)
                } else {
                    // Charset.forName throws for unknown or illegal charset names.
                    String(bytesRead, Charset.forName(code))
                }
                JSONObject().put("errMsg", "read file success").put("data", dataStr)
            }
            callback.success(response)
        }
    }

    fun unlinkFile(params: JSONObject, callback: MacleJsCallback) {
        val filePath = params.optString("filePath")
        // checkFileOperation returns true after it has already reported a failure, so the body
        // runs only on a pass. userOnly true limits deletion to usr files.
        if (!checkFileOperation(filePath, callback, "unlink", true, true)) {
            val unlinkPath = resolvePath(filePath, "")
            val file = File(unlinkPath)
            if (!file.exists()) {
                reportFailure("no such file or directory $filePath", callback)
                return
            }

            val unlinkResult = file.delete()
            if (!unlinkResult) {
                reportFailure("unlink file failed.", callback)
                return
            }
            callback.success(JSONObject().put("errMsg", "unlink file success."))
        }
    }

    /**
     * Moves a usr file into an existing usr directory, keeping its file name. It copies first and
     * then deletes the source.
     */
    fun moveFile(params: JSONObject, callback: MacleJsCallback) {
        val srcPath = params.optString("srcPath")
        // The source must be a usr file (userOnly true, isFileOp true).
        if (checkFileOperation(srcPath, callback, "moveFile", true, true)) return

        val srcFile = File(resolvePath(srcPath, ""))
        if (!srcFile.exists()) {
            reportFailure("no such file or directory, srcPath: $srcPath", callback)
            return
        }

        val destPath = params.optString("destPath")
        if (!isPathInsideUserDir(destPath)) {
            reportFailure("permission denied, move to $destPath", callback)
            return
        }
        val destPathFile = File(resolvePath(destPath, ""))
        // takeIf keeps the path only when checkPermission has reported a denial, and also then
        // returns from moveFile.
        destPathFile.canonicalPath
            .takeIf { checkPermission(true, it, callback, "moveFile", destPath) }
            ?.also { return }

        if (!destPathFile.exists()) {
            reportFailure("no such file or directory, destPath: $destPath", callback)
            return
        }
        // The destination must be a directory, so an existing file here is refused.
        if (destPathFile.isFile) {
            reportFailure("illegal operation on a directory, move to $destPath", callback)
            return
        }
        // Refuses when any ancestor is missing or when any name is over 255 characters.
        if (checkPathLengths(destPathFile, destPath, callback)) return


        val destPathStr = resolvePath(destPath, "") + "/" + File(srcPath).name
        val destPathDesc = File(destPathStr)
        if (destPathDesc.exists()) {
            reportFailure("file already exists $destPath", callback)
            return
        }

        // copyTo without overwrite would throw on an existing target, which the check above rules
        // out. If delete then fails, the copy remains and failure is reported.
        srcFile.copyTo(destPathDesc)
        val moveResult = srcFile.delete()
        if (!moveResult || !destPathDesc.exists()) {
            reportFailure("moveFile failed.", callback)
            return
        }
        callback.success(JSONObject().put("errMsg", "moveFile success."))
    }

    /**
     * Copies a temp, store or usr file to a usr path. The source can be any of the three roots
     * (userOnly false), while the destination must be usr (userOnly true).
     */
    fun copyFile(params: JSONObject, callback: MacleJsCallback) {
        val srcPath = params.optString("srcPath")
        val srcPathStr = resolvePath(srcPath, "")
        val srcFile = File(srcPathStr)
        if (!srcFile.exists()) {
            reportFailure("no such file or directory, srcPath: $srcPath", callback)
            return
        }
        if (checkFileOperation(srcPath, callback, "copyFile", false, true)) return
        val destPath = params.optString("destPath")
        val destFile = File(resolvePath(destPath, ""))
        val destPathStr = destFile.canonicalPath
        if (checkPermission(true, destPathStr, callback, "copyFile", destPath)) return

        // The destination's parent must already exist, and an existing directory at the
        // destination path is refused.
        if (destFile.parentFile?.exists() == true) {
            if (destFile.exists() && destFile.isDirectory) {
                reportFailure("illegal operation on a directory, copyFile to $destPath", callback)
                return
            }
        } else {
            reportFailure("no such file or directory, destPath: $destPath", callback)
            return
        }

        if (checkPathLengths(destFile, destPath, callback)) return

        // The limit is applied to the source's byte length before copying.
        if (srcFile.length() > MAX_WRITE_SIZE) {
            reportFailure(
                "the maximum size of the file storage limit is exceeded",
                callback
            )
            return
        }

        try {
            // Paths are resolved again from the urls. Any exception from the copy becomes one
            // generic failure message.
            FileUtils.copyFileNio(resolvePath(srcPath, ""), resolvePath(destPath, ""))
        } catch (e: Exception) {
            reportFailure("fail to copy file", callback)
            return
        }
        callback.success(JSONObject().put("errMsg", "copyFile success."))
    }

    /**
     * Lists the entry names, not full paths, of a usr directory.
     */
    fun readDirectory(params: JSONObject, callback: MacleJsCallback) {
        val dirPath = params.optString("dirPath")
        if (!isPathInsideUserDir(dirPath)) {
            reportFailure("permission denied, readdir $dirPath", callback)
            return
        }
        val dirPathStr = resolvePath(dirPath, "")
        val dirPathFile = File(dirPathStr)
        dirPathFile.normalize().canonicalPath
            .takeIf { checkPermission(true, it, callback, "readdir", dirPath) }
            ?.also { return }
        if (!dirPathFile.exists() || !dirPathFile.isDirectory) {
            reportFailure("no such file or directory $dirPath", callback)
            return
        }

        // File.list returns null on an I/O error, which is treated here as an empty directory.
        val files: Array<String> = dirPathFile.list() ?: emptyArray()
        val jsonArr = JSONArray()
        for (f in files) {
            jsonArr.put(f)
        }
        callback.success(JSONObject().put("errMsg", "readdir success").put("files", jsonArr))
    }

    /**
     * Creates a usr directory. With recursive false the parent must already exist, and with
     * recursive true missing parents are created by mkdirs.
     */
    fun makeDirectory(params: JSONObject, callback: MacleJsCallback) {
        val dirPath = params.optString("dirPath")
        val recursive = params.optBoolean("recursive", false)

        val dirPathStr = resolvePath(dirPath, "")
        val dirPathDesc = File(dirPathStr)

        if (!isPathInsideUserDir(dirPath)) {
            reportFailure("permission denied, mkdir $dirPath", callback)
            return
        }
        if (checkPermission(true, dirPathStr, callback, "mkdir", dirPath)) return
        if (!recursive && dirPathDesc.parentFile?.exists() != true) {
            reportFailure("no such file or directory $dirPath", callback)
            return
        }

        // An existing file or directory at the path is refused, even when recursive is true.
        if (dirPathDesc.exists()) {
            reportFailure("file already exists $dirPath", callback)
            return
        }
        // Checks every path component up to the filesystem root, including the new name itself,
        // against the 255-character limit.
        var dirFile: File? = dirPathDesc
        while (dirFile != null) {
            if (dirFile.name.length > 255) {
                reportFailure("directory name too long", callback)
                return
            }
            dirFile = dirFile.parentFile
        }

        val isSuccess = if (recursive) dirPathDesc.mkdirs() else dirPathDesc.mkdir()
        if (!isSuccess) {
            reportFailure("mkdir failed.", callback)
            return
        }

        callback.success(JSONObject().put("errMsg", "mkdir success"))
    }

    /**
     * Writes byte arrays, base64 strings or charset-encoded text to a usr file, replacing its
     * contents. The encoding defaults to "UTF-8".
     */
    fun writeFile(params: JSONObject, callback: MacleJsCallback) {
        val filePath = params.optString("filePath", "")
        val data: Any? = params.opt("data")
        val encoding = params.optString("encoding", StandardCharsets.UTF_8.name())

        // Only usr urls without escaping ".." segments may be written.
        if (!isUserPath(filePath) || !isPathInsideUserDir(filePath)) {
            reportFailure("permission denied, write $filePath", callback)
            return
        }

        val writePathDesc = File(resolvePath(filePath, ""))
        // The canonical form resolves "." and ".." and symlinks, and must still lie under userDir.
        val canonicalWritePath = writePathDesc.normalize().canonicalPath
        if (!canonicalWritePath.startsWith(userDir.path())) {
            callback.fail(JSONObject().put("errMsg", "permission denied, write $filePath"))
            return
        }
        if (!writePathDesc.parentFile.exists()) {
            reportFailure("no such file or directory $filePath", callback)
            return
        }
        if (writePathDesc.isDirectory) {
            reportFailure("illegal operation on a directory, write $filePath", callback)
            return
        }

        if (writePathDesc.name.length > 255) {
            reportFailure("file name too long", callback)
            return
        }

        // The limit counts characters or array elements, not encoded bytes. Any other data type
        // gives 0 here and is rejected below.
        val dataSize = when (data) {
            is String -> data.length
            is JSONArray -> data.length()
            else -> 0
        }
        if (dataSize > MAX_WRITE_SIZE) {
            reportFailure(
                "the maximum size of the file storage limit is exceeded",
                callback
            )
            return
        }

        if (data is JSONArray) {
            val bytesArr = ByteArray(data.length())
            for (i in bytesArr.indices) {
                // toByte keeps the low 8 bits, so 255 is stored as -1 and 256 as 0.
                bytesArr[i] = data.getInt(i).toByte()
            }
            writePathDesc.writeBytes(bytesArr)
        } else if (data is String) {
            if (encoding == "base64") {
                try {
                    // Base64.decode throws IllegalArgumentException on bad padding, and this is
                    // turned into a failure.
                    val decodedBytes = Base64.decode(data.toString(), Base64.DEFAULT)
                    writePathDesc.writeBytes(decodedBytes)
                } catch (e: Exception) {
                    reportFailure("base64 decode failed.", callback)
                    return
                }
            } else {
                // Charset.forName throws for an unknown name.
                writePathDesc.writeText(data, Charset.forName(encoding))
            }
        } else {
            reportFailure("data parse failed.", callback)
            return
        }
        callback.success(JSONObject().put("errMsg", "write file success."))
    }

    /**
     * Reports whether a temp, store or usr path exists. When it does, a "type" of file or
     * directory is added.
     */
    fun exists2(params: JSONObject, callback: MacleJsCallback) {
        val path = params.optString("path")

        // An empty path is not an error and simply reports exist false.
        if (TextUtils.isEmpty(path)) {
            callback.success(JSONObject().put("errMsg", "exists execute success").put("exist", false))
            return
        }

        if (!isPathInsideUserDir(path)) {
            reportFailure("permission denied, exists $path", callback)
            return
        }
        val realPath = resolvePath(path, "")
        val targetPath = File(realPath)
        val canonicalPath = targetPath.normalize().canonicalPath
        val isPermissionDenied = !canonicalPath.startsWith(tempDir.path()) &&
            !canonicalPath.startsWith(storeDir.path()) &&
            !canonicalPath.startsWith(userDir.path())

        if (isPermissionDenied) {
            reportFailure("permission denied, exists $path", callback)
            return
        }

        val result = JSONObject().put("errMsg", "exists execute success").put("exist", targetPath.exists())
        if (targetPath.exists()) {
            result.put("type", if (targetPath.isFile) "file" else "directory")
        }
        callback.success(result)
    }

    /**
     * Shared gate for the usr-style handlers. It returns true after it has already reported a
     * failure, so callers stop. isFileOp true refuses an existing directory and false refuses an
     * existing file, while a missing target passes the type test.
     */
    fun checkFileOperation(
        path: String,
        callback: MacleJsCallback,
        methodName: String,
        userOnly: Boolean,
        isFileOp: Boolean
    ): Boolean {
        val realPath = resolvePath(path, "")
        val targetPath = File(realPath)
        if (!isPathInsideUserDir(path)) {
            reportFailure("permission denied, $methodName $path", callback)
            return true
        }
        val canonicalPath = targetPath.normalize().canonicalPath
        if (checkPermission(userOnly, canonicalPath, callback, methodName, path)) return true

        if (!isFileOp) {
            if (targetPath.exists() && !targetPath.isDirectory) {
                reportFailure("illegal operation on a file, $methodName $path", callback)
                return true
            }
        } else {
            if (targetPath.exists() && !targetPath.isFile) {
                reportFailure("illegal operation on a directory, $methodName $path", callback)
                return true
            }
        }

        // Ends by requiring every ancestor to exist and every name to fit within 255 characters.
        return checkPathLengths(targetPath, path, callback)
    }

    /**
     * Returns true after reporting a denial. Checks run in order: the ".." depth of the given
     * path, the url prefix, then the canonical disk prefix. userOnly limits both prefixes to usr,
     * and otherwise temp, store and usr are all allowed.
     */
    fun checkPermission(
        userOnly: Boolean,
        canonicalPath: String,
        callback: MacleJsCallback,
        methodName: String,
        path: String
    ): Boolean {
        // canonicalPath is a disk path without the scheme, so this check passes it.
        if (!isPathInsideUserDir(canonicalPath)) {
            reportFailure("permission denied, $methodName $path", callback)
            return true
        }

        val isPermissionDenied = when {
            userOnly -> !isUserPath(path)

            else -> !isTempOrStorePath(path) && !isUserPath(path)
        }

        if (isPermissionDenied) {
            reportFailure("permission denied, $methodName $path", callback)
            return true
        }

        val canonicalDenied = when {
            userOnly -> !canonicalPath.startsWith(userDir.path())

            else -> {
                !canonicalPath.startsWith(storeDir.path()) &&
                    !canonicalPath.startsWith(tempDir.path()) &&
                    !canonicalPath.startsWith(userDir.path())
            }
        }

        if (canonicalDenied) {
            // This denial is sent straight to the callback without the debug log that
            // reportFailure writes.
            callback.fail(JSONObject().put("errMsg", "permission denied, $methodName $path"))
            return true
        }
        return false
    }

    /**
     * Logs at debug level and fails the callback with {"errMsg": errMsg}.
     */
    fun reportFailure(errMsg: String, callback: MacleJsCallback) {
        Log.d(LOG_TAG, errMsg)
        val callbackFail = JSONObject()
        callbackFail.put("errMsg", errMsg)
        callback.fail(callbackFail)
    }

    /**
     * Walks from the parent up to the root. The first missing ancestor gives "no such file or
     * directory", and any name over 255 characters, including the file's own name, gives "file
     * name too long". Returns true after reporting.
     */
    fun checkPathLengths(file: File, path: String, callback: MacleJsCallback): Boolean {
        var theFile: File? = file.parentFile
        var errMsg: String? = null
        while (theFile != null) {
            if (!theFile.exists()) {
                errMsg = "no such file or directory $path"
                break
            } else if (theFile.name.length > 255) {
                errMsg = "file name too long"
                break
            }
            theFile = theFile.parentFile
        }
        if (errMsg == null && file.name.length > 255) {
            errMsg = "file name too long"
        }
        if (errMsg != null) {
            reportFailure(errMsg, callback)
            return true
        }
        return false
    }

    // Maps a mafile:// url or a page-relative path to a disk path; unsafe results become empty.
    fun resolvePath(src: String, pagePath: String): String {
        // Empty input is returned as "".
        if (TextUtils.isEmpty(src)) return src
        val realPath = when {
            isTempPath(src) -> {
                val innerFilePath = stripScheme(src)
                "${tempDir}/$innerFilePath"
            }

            isStorePath(src) -> {
                val innerFilePath = stripScheme(src)
                "${storeDir}/$innerFilePath"
            }

            isUserPath(src) -> {
                src.replaceFirst(SCHEME_PREFIX + USER_DIR, userDir.toString(), false)
            }

            // Resolves against pagePath's directory. With pagePath "app/pages/index" and src
            // "../img/a.png", the base ["app","pages"] loses "pages" and gains "img" and "a.png",
            // giving "app/img/a.png". A ".." met while the base ends in "app" yields "".
            src.startsWith(".") -> {
                val pathSegments = src.split("/").toMutableList()
                val basePathSegments = pagePath.split("/").toMutableList()
                // split always returns at least one element, so removeLast never empties a list
                // that is already empty.
                basePathSegments.removeLast()
                for (i in pathSegments) {
                    if (basePathSegments.lastOrNull() == "app" && i == "..") return ""
                    when (i) {
                        "." -> {
                        }
                        ".." -> basePathSegments.removeLastOrNull()
                        else -> basePathSegments.add(i)
                    }
                }
                basePathSegments.joinToString("/")
            }

            else -> {
                // With no page path, other forms are returned unchanged and skip the isSafePath
                // check.
                if (TextUtils.isEmpty(pagePath)) {
                    return src
                } else {
                    // Drops src's first character and then its first segment. For src "/a/b" and
                    // pagePath "app/pages/index", the result is "app/pages/b".
                    val currentFilePathSegments = pagePath.split("/").toMutableList()
                    currentFilePathSegments.removeLast()
                    val requestFilePathSegments = src.substring(1).split("/").toMutableList()
                    requestFilePathSegments.removeFirst()
                    currentFilePathSegments.joinToString("/") + "/" + requestFilePathSegments.joinToString("/")
                }
            }
        }
        // Any result that isSafePath rejects becomes "". Handlers then see a path that does not
        // exist or fails their checks.
        return if (FileUtils.isSafePath(realPath)) realPath else ""
    }

    fun handleFileCommand(macleGui: MacleGui, command: String, inputParams: String, callback: MacleJsCallback) =
        handleCommand(macleGui, command, inputParams, callback)

    fun handleDocumentCommand(macleGui: MacleGui, command: String, inputParams: String, callback: MacleJsCallback) =
        handleCommand(macleGui, command, inputParams, callback)

    /**
     * Stores the GUI so that later string lookups use this call's activity. JSONObject throws
     * JSONException on malformed input before anything is dispatched. Unknown commands fail with a
     * resource message.
     */
    fun handleCommand(macleGui: MacleGui, command: String, inputParams: String, callback: MacleJsCallback) {
        this.macleGui = macleGui
        val params = JSONObject(inputParams)
        when (command) {
            "saveFile" -> saveFile(params, callback)
            "getSavedFileList" -> getSavedFileList(callback)
            "getSavedFileInfo" -> getSavedFileInfo(params, callback)
            "getFileInfo" -> getFileInfo(params, callback)
            "openDocument" -> openDocument(macleGui, params, callback)
            "removeSavedFile" -> removeSavedFile(params, callback)
            "readFile" -> readFile(params, callback)
            "copyFile" -> copyFile(params, callback)
            "unlink" -> unlinkFile(params, callback)
            "moveFile" -> moveFile(params, callback)
            "readdir" -> readDirectory(params, callback)
            "mkdir" -> makeDirectory(params, callback)
            "writeFile" -> writeFile(params, callback)
            "exists" -> exists2(params, callback)
            else -> {
                val unsupportCommandErrMsg = macleGui.hostActivity.getString(R.string.notSupportFileCommand)
                reportFailure(unsupportCommandErrMsg, callback)
            }
        }
    }
}
