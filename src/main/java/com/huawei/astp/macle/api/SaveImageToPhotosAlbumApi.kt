/*
 * Copies an image file from the mini-app's storage into the device photo gallery. The call passes
 * two gates in order: first the "scope.photosAlbums" authorization through MacleSdk, then the
 * Android storage permissions from PermissionUtil, which are requested at runtime if missing.
 * saveImage then resolves filePath against the top page's directory under the app's disk path and
 * checks that the file exists. saveFileToAlbum inserts a MediaStore entry under DCIM/CAMERA and
 * writes the bitmap into it. Each failing helper answers the JS callback itself and returns null
 * or false, so callers just stop.
 */
package com.huawei.astp.macle.api

import android.app.Activity
import android.content.ContentResolver
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import com.huawei.astp.macle.R
import com.huawei.astp.macle.engine.BasePage
import com.huawei.astp.macle.engine.MiniAppEngine
import com.huawei.astp.macle.manager.ActivityAppRegistry
import com.huawei.astp.macle.sdk.MacleCallback
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleNativeApi
import com.huawei.astp.macle.sdk.MacleNativeApiContext
import com.huawei.astp.macle.sdk.MacleNativeApiName
import com.huawei.astp.macle.sdk.MacleSdk
import com.huawei.astp.macle.store.MacleAppImpl
import com.huawei.astp.macle.util.PermissionUtil
import org.json.JSONObject
import java.io.File
import java.io.OutputStream

@MacleNativeApiName("saveImageToPhotosAlbum")
object SaveImageToPhotosAlbumApi : MacleNativeApi {
    /**
     * Tag used for this API's log lines.
     */
    private const val API_NAME = "SaveImageToPhotosAlbum"

    /**
     * Bridges the scope authorization result into the storage-permission step; a denied scope
     * fails with a fixed English message.
     */
    class PhotosAlbumAuthCallback(
        private val context: MacleNativeApiContext,
        private val params: JSONObject,
        private val callback: MacleJsCallback
    ) : MacleCallback<JSONObject> {

        override fun onSuccess(result: JSONObject) {
            checkPermissionAndSave(context, params, callback)
        }

        override fun onFail(result: JSONObject) {
            callback.fail(JSONObject().put("errMsg", "album permission auth failed."))
        }
    }

    /**
     * Returns the path, or null after already failing the callback; a missing key and an empty
     * value are both rejected, as is any path starting with "http" (https included), so only local
     * paths proceed.
     */
    private fun validateFilePath(params: JSONObject, callback: MacleJsCallback, activity: Activity): String? {
        val filePath = if (params.has("filePath")) params.optString("filePath") else null
        if (filePath.isNullOrEmpty()) {
            val errMsg = "saveImageToPhotosAlbum: " + activity.getString(R.string.executeFailed) + ", " +
                    activity.getString(R.string.filePathEmpty)
            callback.fail(JSONObject().put("errMsg", errMsg))
            return null
        }
        if (filePath.startsWith("http")) {
            val errMsg = "saveImageToPhotosAlbum: " + activity.getString(R.string.executeFailed) + ", " +
                    activity.getString(R.string.filePathError)
            callback.fail(JSONObject().put("errMsg", errMsg))
            return null
        }
        return filePath
    }

    /**
     * The running app is found by the host activity's class name; null means the callback has
     * already failed.
     */
    private fun findCurrentApp(activity: Activity, callback: MacleJsCallback): MacleAppImpl? {
        val activityName = activity.javaClass.name
        val app = ActivityAppRegistry.getApp(activityName)
        if (app == null) {
            callback.fail(JSONObject().put("errMsg", "saveImageToPhotosAlbum: " + activity.getString(R.string.executeFailed)))
            return null
        }
        return app
    }

    /**
     * Same pattern for the app's engine, which is needed later for path resolution.
     */
    private fun getAppEngine(
        app: MacleAppImpl,
        callback: MacleJsCallback,
        activity: Activity
    ): MiniAppEngine? {
        val engine = app.engine
        if (engine == null) {
            callback.fail(JSONObject().put("errMsg", "saveImageToPhotosAlbum: " + activity.getString(R.string.executeFailed)))
            return null
        }
        return engine
    }

    private fun checkFileExists(path: String, callback: MacleJsCallback, activity: Activity): Boolean {
        val inFile = File(path)
        if (!inFile.exists()) {
            callback.fail(JSONObject().put("errMsg", "saveImageToPhotosAlbum: " + activity.getString(R.string.executeFailed) +
                    ", " + activity.getString(R.string.fileNotExist)))
            return false
        }
        return true
    }

    private fun requestStoragePermission(
        context: MacleNativeApiContext,
        activity: Activity,
        ss: Array<String>,
        params: JSONObject,
        callback: MacleJsCallback
    ) {
        // The request is asynchronous; the lambda continues the save in onPermissionResult once
        // the user answers.
        context.env.eventHandler.requestPermission(activity, ss)
        { resultPermissions: Array<String>, grantResults: IntArray ->
            onPermissionResult(activity, context, params, callback, resultPermissions, grantResults)
        }
    }

    /**
     * Returns false after failing the callback when the MIME type is neither PNG nor JPEG; the
     * inserted MediaStore row is then deleted so no empty entry stays behind. Both formats are
     * written at quality 100.
     */
    private fun compressToUri(
        activity: Activity,
        uri: Uri,
        options: BitmapFactory.Options,
        bitmap: Bitmap,
        callback: MacleJsCallback
    ): Boolean {
        val outputStream: OutputStream? = activity.contentResolver.openOutputStream(uri)
        // The return inside the inline use block leaves compressToUri directly while still closing
        // the stream.
        outputStream.use { stream ->
            when (options.outMimeType) {
                "image/png" -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                "image/jpeg" -> bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                else -> {
                    activity.contentResolver.delete(uri, null, null)
                    callback.fail(JSONObject().put("errMsg", "saveImageToPhotosAlbum: " + activity.getString(R.string.outMimeTypeError)))
                    return false
                }
            }
        }
        return true
    }

    /**
     * On Android Q and later the entry is placed under relativePath and marked pending, hidden
     * from other apps until saveFileToAlbum clears the flag; older versions get only name and MIME
     * type.
     */
    private fun buildImageValues(fileName: String, options: BitmapFactory.Options, relativePath: String): ContentValues {
        val contentValues = ContentValues()
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, options.outMimeType)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, true)
        }
        return contentValues
    }

    private fun insertMediaUri(
        resolver: ContentResolver,
        contentValues: ContentValues,
        callback: MacleJsCallback,
        activity: Activity
    ): Uri? {
        // A null uri from the provider fails the call; the caller stops on null.
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
        if (uri == null) {
            callback.fail(JSONObject().put("errMsg", "saveImageToPhotosAlbum: " + activity.getString(R.string.executeFailed)))
            return null
        }
        return uri
    }

    private fun saveFileToAlbum(path: String, activity: Activity, callback: MacleJsCallback) {
        val result = JSONObject()
        // The full decode supplies the pixels to write; a file that is not a decodable image fails
        // here.
        val bitmap = BitmapFactory.decodeFile(path)
        if (bitmap == null) {
            callback.fail(result.put("errMsg", "saveImageToPhotosAlbum: " + activity.getString(R.string.executeFailed)))
            return
        }
        val options = BitmapFactory.Options()
        // A second, bounds-only pass fills outMimeType, which chooses both the stored MIME type
        // and the compress format.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, options)
        // Name is the text after the last slash, e.g. "/data/x/pic.png" gives "pic.png"; a path
        // without a slash is used whole.
        val fileName = path.substring(path.lastIndexOf("/") + 1)
        val contentValues = buildImageValues(fileName, options, Environment.DIRECTORY_DCIM + "/CAMERA")

        val uri = insertMediaUri(activity.contentResolver, contentValues, callback, activity)
        if (uri == null) {
            return
        }

        if (!compressToUri(activity, uri, options, bitmap, callback)) {
            return
        }

        // Reuses the same ContentValues with IS_PENDING switched off, so the finished image
        // becomes visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, false)
            activity.contentResolver.update(uri, contentValues, null, null)
        }

        val errMsg = "saveImageToPhotosAlbum: " + activity.getString(R.string.executeSuccess)
        callback.success(result.put("errMsg", errMsg))
    }

    /**
     * Entry point; params are not read until the scope is granted.
     */
    override fun simpleInvoke(context: MacleNativeApiContext, params: JSONObject, callback: MacleJsCallback) {
        MacleSdk.checkPermissionAuth(context.macleGui.hostActivity,
            "scope.photosAlbums",
            PhotosAlbumAuthCallback(context, params, callback)
        );
    }

    private fun checkPermissionAndSave(
        context: MacleNativeApiContext,
        params: JSONObject,
        callback: MacleJsCallback,
    ) {
        val activity = context.macleGui.hostActivity
        // If every required storage permission is already held, the save starts at once without
        // prompting.
        val ss = PermissionUtil.getStoragePermissions()
        if (PermissionUtil.hasPermissions(activity, ss)) {
            saveImage(context, params, callback)
        } else {
            requestStoragePermission(context, activity, ss, params, callback)
        }
    }

    private fun onPermissionResult(
        activity: Activity,
        context: MacleNativeApiContext,
        params: JSONObject,
        callback: MacleJsCallback,
        resultPermissions: Array<String>,
        grantResults: IntArray
    ) {
        // The localized permission name is passed to PermissionUtil along with the grant results.
        val permissionName = activity.getString(R.string.storagePermission)
        val hasPermission = PermissionUtil.checkPermissionGrantResult(activity, resultPermissions, grantResults, permissionName)

        if (hasPermission) {
            saveImage(context, params, callback)
        } else {
            Log.e(API_NAME, "getAlbumPermission fail")
            callback.fail(JSONObject().put("errMsg", "saveImageToPhotosAlbum: " +
                    activity.getString(R.string.executeFailed) + ", " + activity.getString(R.string.albumPermissionDenied)))
        }
    }

    /**
     * Steps run in order: app, visible page, file path, engine, file existence; each failing step
     * answers the callback and returns.
     */
    private fun saveImage(context: MacleNativeApiContext, params: JSONObject, callback: MacleJsCallback) {
        val result = JSONObject()
        val activity = context.macleGui.hostActivity
        val app = findCurrentApp(activity, callback) ?: return
        val pageContainer = context.macleGui.frameLayout
        // With no page in the container there is no base directory to resolve relative paths
        // against.
        if (pageContainer.childCount <= 0) {
            callback.fail(result.put("errMsg", "saveImageToPhotosAlbum: " + activity.getString(R.string.executeFailed)))
            return
        }
        // The last child is the top page; the cast throws if that view is not a BasePage.
        val basePage = pageContainer.getChildAt(pageContainer.childCount - 1) as BasePage
        // Example: diskPath "/d/app1" and page "pages/index" give "/d/app1/app/pages/index".
        val appPath = app.diskPath + "/app/" + basePage.pagePath

        val filePath = validateFilePath(params, callback, activity) ?: return

        val engine = getAppEngine(app, callback, activity) ?: return
        // The engine's app manager maps the JS filePath to a real file path relative to appPath.
        val realPath = engine.appManager.resolvePath(filePath, appPath)

        if (!checkFileExists(realPath, callback, activity)) {
            return
        }

        saveFileToAlbum(realPath, activity, callback)
    }

}
