/*
 * Manages the on-disk tree for mini apps: a root under internal storage with one directory per app
 * and one subdirectory per instance, and a parallel tree under external storage for per-app store,
 * temp and usr files. getRootPath and getExternalPath call init with the current SDK instance's
 * context the first time init has not yet run. An app's newest instance is its non-ignored child
 * with the latest modification time, and getInstancePath falls back to it when an AppInstance has
 * an empty id. Framework archives are copied from a shared framework directory into an instance
 * directory and unzipped, and checkFrameworkUpdate replaces that copy only when the shared
 * archive's version compares higher.
 */
package com.huawei.astp.macle.store

import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.huawei.astp.macle.model.CallbackCodeEnum
import com.huawei.astp.macle.sdk.MacleResult
import com.huawei.astp.macle.sdkimpl.CallbackResult
import com.huawei.astp.macle.sdkimpl.SdkInstanceHolder
import com.huawei.astp.macle.util.VersionUtil
import com.huawei.astp.macle.util.file.AppFileDir
import com.huawei.astp.macle.util.file.FileUtils
import com.huawei.astp.macle.util.file.LocalFilePath
import com.huawei.astp.macle.util.unzipFile
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import org.json.JSONObject

object AppDiskStore {
    private lateinit var rootPath: AppFileDir
    private lateinit var externalPath: AppFileDir
    /**
     * Set only by setPreloadFetchPath, which ensureInstancePath calls, so getPreloadFetchPath
     * throws until one of those has run.
     */
    private lateinit var preloadFetchPath: AppFileDir
    const val LOG_TAG = "AppDiskStore"

    // Directory names under the root path that are not app directories
    val reservedDirNames = setOf("framework", "share_files", "temp")
    /**
     * Children of an app directory that are not instances; "file" holds the per-app fonts created
     * by getFontsPath.
     */
    val ignoredFileNames = setOf("file","framework", "null")

    /**
     * Both trees are named "mini_apps_disk"; the !! throws if Android returns null for the
     * external files directory. Returns this so a caller can chain the first call.
     */
    fun init(context: Context): AppDiskStore {
        rootPath = LocalFilePath(context.filesDir!!).resolveChild("mini_apps_disk")
        externalPath =
            LocalFilePath(context.getExternalFilesDir(null)!!).resolveChild("mini_apps_disk")
        return this
    }

    fun getRootPath(): AppFileDir {
        if (::rootPath.isInitialized) {
            return rootPath
        }
        // The empty-path fallback is not stored, so a later call retries init once the SDK is up.
        return if (SdkInstanceHolder.isInitialized()) {
            init(SdkInstanceHolder.getCurrentInstance().context)
            rootPath
        } else {
            LocalFilePath("") // 本质是不应该走到这里
        }
    }


    fun hasInstanceData(appId: String): Boolean {
        // An empty id means the app directory is missing or holds only ignored names.
        val instanceId = getLatestInstanceId(appId).takeIf { it.isNotEmpty() } ?: return false
        val instanceRootPath = getAppPath(appId).resolveChild(instanceId)
        val files = instanceRootPath.toFile().listFiles()
        return files != null && files.isNotEmpty()
    }

    fun getLatestInstanceId(appId: String): String {
        val appRootPath = getAppPath(appId).toFile()
        // listFiles gives null when the app directory does not exist, which yields "". Example:
        // children "file", "v1" (mtime 100) and "v2" (mtime 200) give "v2".
        return appRootPath.listFiles()?.filter {
            !ignoredFileNames.contains(it.name)
        }?.sortedByDescending { it.lastModified() }?.let {
            if (it.isNotEmpty()) it.first().name else ""
        } ?: ""
    }


    fun getLatestAppInstanceId(appId: String): String = getLatestInstanceId(appId)

    fun hasAppDir(appId: String): Boolean {
        return getAppPath(appId).exists()
    }

    fun hasExternalAppDir(appId: String): Boolean {
        return getExternalPath().resolveChild(appId).exists()
    }

    fun deleteInstance(appInstance: AppInstance) {
        val instancePath = getInstancePath(appInstance)
        // deleteRecursively returns false if any part could not be removed; that result is only
        // logged.
        val isSucc = instancePath.toFile().deleteRecursively()
        Log.i(
            LOG_TAG,
            "removed Path: $instancePath ${if (isSucc) "Success" else " failed"}"
        )
        return
    }


    fun getExternalPath(): AppFileDir {
        if (::externalPath.isInitialized) {
            return externalPath
        }
        return if (SdkInstanceHolder.isInitialized()) {
            init(SdkInstanceHolder.getCurrentInstance().context)
            externalPath
        } else {
            LocalFilePath("") // 本质是不应该走到这里
        }
    }

    fun getPreloadFetchPath(): AppFileDir {
        return preloadFetchPath
    }

    fun hasInstanceContent(appId: String, instanceId: String): Boolean {
        if (TextUtils.isEmpty(instanceId) && !hasInstanceData(appId)) {
            return false
        }
        // Reads rootPath directly instead of through getRootPath, so init must already have run.
        val instanceRootPath = rootPath.resolveChild("$appId/$instanceId")
        if (instanceRootPath.exists()) {
            return instanceRootPath.toFile().listFiles()?.isNotEmpty() ?: false
        }
        return false
    }

    fun getAppPath(appId: String): AppFileDir {
        return getRootPath().resolveChild(appId)
    }

    fun getInstancePath(appInstance: AppInstance): AppFileDir {
        val instanceId = if (TextUtils.isEmpty(appInstance.appInstanceId)) {
            getLatestInstanceId(appInstance.appId)
        } else {
            appInstance.appInstanceId
        }

        return getRootPath().resolveChild("${appInstance.appId}/${instanceId}")
    }

    fun getAppSubPath(appInstance: AppInstance, subRoot: String): AppFileDir {
        // Layout is <instance>/app/<subRoot>.
        return getInstancePath(appInstance).resolveChild("app").resolveChild(subRoot)
    }

    @Throws(IOException::class)
    fun getFontsPath(appId: String): AppFileDir {
        // Fonts live under the internal root at <appId>/file/fonts.
        return getRootPath().resolveChild("${appId}/file/fonts").let {
            if(!it.exists()){
                // The return inside let exits the whole function with the result of mkdirs.
                return it.mkdirs()
            }else{
                it
            }
        }
    }

    fun ensureInstancePath(appInstance: AppInstance): AppFileDir {
        val instancePath = getInstancePath(appInstance)
        // Re-points preloadFetchPath at <instance>/app/preload.fetch, so getPreloadFetchPath
        // reflects the last ensured instance.
        setPreloadFetchPath(instancePath)
        return instancePath.let {
            if (!it.exists()) {
                return it.mkdirs()
            }
            return it
        }
    }

    fun setPreloadFetchPath(dir: AppFileDir) {
        preloadFetchPath = dir.resolveChild("app/preload.fetch")
    }

    @Throws(IOException::class)
    fun getFrameworkDir(): AppFileDir = getFrameworkPath()

    // .../mini_apps_disk/framework
    @Throws(IOException::class)
    fun getFrameworkPath(): AppFileDir {
        return getRootPath().resolveChild("framework").let {
            if (!it.exists()) {
                return it.mkdirs()
            }
            return it
        }
    }

    /**
     * Deletes every instance except retainInstanceId, leaving ignored names alone. Returns true
     * even when the app directory is missing or a delete fails.
     */
    fun deleteOtherInstances(appId: String, retainInstanceId: String): Boolean {
        val appRootPath = getAppPath(appId).toFile()
        appRootPath.let {
            val appDirs = it.listFiles()?.filter {
                !ignoredFileNames.contains(it.name)
            }
            appDirs?.let { dirs ->
                dirs.forEach {
                        if (it.exists() && retainInstanceId != it.name) {
                            it.deleteRecursively()
                        }
                    }
                }
            }

        return true
    }

    /**
     * Keeps only the given instance dir of its app: the other instances are deleted.
     */
    fun deleteAppFiles(instancePath: AppFileDir): Boolean {
        val instanceDir = instancePath.toFile()
        // The parent directory's name is taken as the appId. Example:
        // .../mini_apps_disk/app1/inst3 becomes deleteOtherInstances("app1", "inst3"); a path with
        // no parent returns false.
        return deleteOtherInstances(instanceDir.parentFile?.name ?: return false, instanceDir.name)
    }

    fun hasDownloaded(appId: String): Boolean = hasInstanceData(appId)

    fun removeApp(appId: String): Boolean = getAppPath(appId).toFile().deleteRecursively()

    fun deleteApp(appId: String): Boolean = removeApp(appId)

    fun getRecentApps(recentSize: Int): List<String> = listRecentApps(recentSize)

    // 拿到 盘内最新应用列表
    fun listRecentApps(recentSize: Int): List<String> {
        // Sorts the listing newest first in place, skips reserved names, then takes up to
        // recentSize names. Example: a (300), framework (250), b (200), c (100) with recentSize 2
        // give [a, b]; a recentSize of 0 or less gives an empty list.
        val rootDir = getRootPath().toFile()
        val list = rootDir.listFiles()
        if (!list.isNullOrEmpty()) {
            list.sortByDescending { it.lastModified() }
            val result = arrayListOf<String>()
            var indexCount = 0
            list.forEach appList@{
                if (reservedDirNames.contains(it.name)) return@appList
                if (indexCount < recentSize) {
                    result.add(it.name)
                    indexCount++
                }
            }
            return result
        } else {
            return emptyList()
        }

    }

    fun getStorePath(appId: String): AppFileDir {
        return getExternalPath().resolveChild("${appId}/file/store").let {
            if (!it.exists()) {
                // return@let only leaves the lambda, so the result of mkdirs becomes the
                // function's result.
                return@let it.mkdirs()
            }
            it
        }
    }

    fun getTempAppPath(appId: String): AppFileDir {
        return getExternalPath().resolveChild("${appId}/file/temp").let {
            return@let if (!it.exists()) {
                it.mkdirs()
            }else{
                 it
            }
        }
    }

    fun getUsrPath(appId: String): AppFileDir {
        return getExternalPath().resolveChild("${appId}/file/usr").let {
            return@let if (!it.exists()) {
                it.mkdirs()
            }else{
                it
            }
        }
    }

    fun getExternalAppPath(appId: String): AppFileDir {
        return getExternalPath().resolveChild(appId)
    }

    @Throws(IOException::class)
    fun getShareFilesPath(): AppFileDir {
        return getExternalPath().resolveChild("share_files").let {
            return@let if (!it.exists()) {
                it.mkdirs()
            }else{
                it
            }
        }
    }

    fun getTempPath(): AppFileDir {
        return getExternalPath().resolveChild("temp").let {
            return@let if (!it.exists()) {
                it.mkdirs()
            }else{
                it
            }
        }
    }

    /**
     * Returns the output path, or "" on an IOException. The asset is opened first, so a missing
     * asset also yields "".
     */
    fun copyAssetToFile(context: Context, assetPath: String, outputPath: String): String {
        var file: File? = null
        try {
            context.getAssets().open(assetPath).use { inputStream ->
                file = File(outputPath)
                // An existing non-empty output is reused without copying; returning from inside
                // use still closes the input stream.
                if (file!!.exists() && file!!.length() != 0L) {
                    return file!!.getPath()
                }
                FileOutputStream(file).use { fileOutputStream ->
                    val buffer = ByteArray(1024)
                    var byteRead: Int
                    // Copies in 1024-byte chunks until read returns -1.
                    while ((inputStream.read(buffer).also { byteRead = it }) != -1) {
                        fileOutputStream.write(buffer, 0, byteRead)
                    }
                    fileOutputStream.flush()
                }
            }
        } catch (e: IOException) {
            Log.e("MainActivity", "IOException")
            // Removes the partial output so the length check above cannot later accept a truncated
            // copy.
            file?.delete()
            file = null
        }
        if (file != null) {
            return file!!.getPath()
        } else {
            return ""
        }
    }

    /**
     * Makes sure the shared framework.zip exists, downloading it through the SDK event handler
     * into the framework directory, and returns that failed result as is. Then copies the zip into
     * appDiskPath, unzips it and returns the unzip result; any exception becomes a FWK_MOVE_ERROR
     * result naming the exception class.
     */
    fun installFramework(appDiskPath: AppFileDir): MacleResult {
        try {
            val rootFrameworkPath = getFrameworkPath().resolveChild("framework.zip")
            if (!rootFrameworkPath.exists()) {
                Log.e(LOG_TAG, "framework.zip does not exsit, need download")
                val result =
                    SdkInstanceHolder.getCurrentInstance().eventHandler.downloadFramework(
                        getFrameworkPath().getPath()
                    )
                if (!result.isSuccess) {
                    return result
                }
            }
            val appFrameworkPath = appDiskPath.resolveChild("framework.zip")
            FileUtils.copyFileNio(rootFrameworkPath.getPath(), appFrameworkPath.getPath())

            val ret = unzipFile(appFrameworkPath.toFile())

            return ret
        } catch (e: Exception) {
            val errMsg = "放置framework失败，原因： ${e.javaClass.simpleName}"
            Log.e(LOG_TAG, errMsg)
            return CallbackResult(
                CallbackCodeEnum.FWK_MOVE_ERROR.value,
                false,
                errMsg
            )
        }
    }

    /**
     * Unpacks the shared framework.zip into <appDiskPath>/temp_framework and compares the
     * "version" fields of both framework/version.json files. The instance copy is replaced only
     * when compareVersions returns a negative value. Failures are logged, not thrown, and the temp
     * directory is always removed.
     */
    fun checkFrameworkUpdate(appDiskPath: AppFileDir) {
        try {
            val appTempPath = appDiskPath.resolveChild("temp_framework")
            appTempPath.mkdirs()
            val rootFrameworkPath = getFrameworkPath().resolveChild("framework.zip")
            val appFrameworkPath = appTempPath.resolveChild("framework.zip")

            FileUtils.copyFileNio(rootFrameworkPath.getPath(), appFrameworkPath.getPath())

            // The checks below expect this to produce temp_framework/framework/version.json next
            // to the copied zip.
            unzipFile(appFrameworkPath.toFile())

            val appFrameworkJsonPath =
                appDiskPath.resolveChild("framework/version.json").toFile()
            val appTempFwkVersionJson =
                appTempPath.resolveChild("framework/version.json").toFile()
            if (!appFrameworkJsonPath.exists()) {
                val tempStr = "app framework no version file"
                Log.e(LOG_TAG, tempStr)
                return
            } else if (!appTempFwkVersionJson.exists()) {
                val tempStr = "root framework no version file"
                Log.e(LOG_TAG, tempStr)
                return
            } else {
                val appFrameworkText = appFrameworkJsonPath.readText()
                val appTempFrameworkText = appTempFwkVersionJson.readText()
                // optString yields "" when the key is absent; compareVersions then decides, and if
                // it throws, the update is skipped.
                val appFwkVersion = JSONObject(appFrameworkText).optString("version")
                val appTempFwkVersion = JSONObject(appTempFrameworkText).optString("version")
                try {
                    if (VersionUtil.compareVersions(appFwkVersion, appTempFwkVersion) >= 0) {
                        Log.d(
                            LOG_TAG,
                            "app framework version: ${appFwkVersion} is not less than root framework version: ${appTempFwkVersion}, no need update"
                        )
                        return
                    }
                } catch (ex: Exception) {
                    val tempStr =
                        "The format of app framework version: $appFwkVersion or root framework version: $appTempFwkVersion is error"
                    Log.d(LOG_TAG, tempStr)
                    return
                }


                val targetPath = appDiskPath.resolveChild("framework.zip")
                // The old archive is removed before the newer one is copied over and unzipped in
                // place.
                targetPath.toFile().delete()

                FileUtils.copyFileNio(appFrameworkPath.getPath(), targetPath.getPath())

                unzipFile(targetPath.toFile())
                val tempStr = "update framework finish"
                Log.d(LOG_TAG, tempStr)
            }
        } catch (e: Exception) {
            Log.e(LOG_TAG, "check app framework update failed, reason: $e")
        } finally {
            // finally also runs after the early returns above, so temp_framework never survives a
            // call.
            val appTempPath = appDiskPath.resolveChild("temp_framework")
            appTempPath.toFile().deleteRecursively()
        }
    }
}
