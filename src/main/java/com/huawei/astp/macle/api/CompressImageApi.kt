/*
 * Implements the compressImage native call. It finds the app registered for the host activity and
 * resolves src against the directory of the topmost page. It then decodes the image and re-encodes
 * it as JPEG into the app's temp directory, and returns the temp URL to JS. Every exit path puts
 * errMsg in the result, calls either fail or success on the callback, and returns. The app, its
 * engine and at least one page must already exist, or the call fails straight away.
 */
package com.huawei.astp.macle.api

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import com.huawei.astp.macle.R
import com.huawei.astp.macle.engine.BasePage
import com.huawei.astp.macle.manager.ActivityAppRegistry
import com.huawei.astp.macle.manager.MaFileManager
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleNativeApi
import com.huawei.astp.macle.sdk.MacleNativeApiContext
import com.huawei.astp.macle.sdk.MacleNativeApiName
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream

@MacleNativeApiName("compressImage")
object CompressImageApi : MacleNativeApi {
    val TAG = "MaCompressImage"
    override fun simpleInvoke(context: MacleNativeApiContext, params: JSONObject, callback: MacleJsCallback) {
        val result = JSONObject()
        val hostActivity = context.macleGui.hostActivity
        val activityName: String = hostActivity.javaClass.name
        // The registry is keyed by the activity's class name, so the lookup fails when no app is
        // registered for this activity class.
        val app = ActivityAppRegistry.getApp(activityName)
        if (app == null) {
            result.put("errMsg", "compressImage: " + hostActivity.getString(R.string.executeFailed))
            callback.fail(result)
            return
        }
        val appInstance = app.engine
        if (appInstance == null) {
            result.put("errMsg", "compressImage: " + hostActivity.getString(R.string.executeFailed))
            callback.fail(result)
            return
        }

        val container = context.macleGui.frameLayout
        // Pages are stacked as children of the frame layout; with none there is no page directory
        // to resolve src against.
        if (container.childCount <= 0) {
            result.put("errMsg", "compressImage: " + hostActivity.getString(R.string.executeFailed))
            callback.fail(result)
            return
        }
        // The last child is the topmost page, and the cast expects it to be a BasePage. For
        // example, diskPath /d and pagePath pages/index give the service directory
        // /d/app/pages/index.
        val pageRoot = container.getChildAt(container.childCount - 1) as BasePage
        val serviceDir = "${app.diskPath}/app/${pageRoot.pagePath}"
        val fileManager = appInstance.appManager
        if (params.has("src")) {
            val filePath: String = params.optString("src")
            if (filePath != null && filePath.isNotEmpty()) {
                // quality defaults to 80 when absent and is passed directly to Bitmap.compress,
                // which works on a 0 to 100 scale.
                val quality: Int = params.optInt("quality", 80)
                val inputPath = fileManager.resolvePath(filePath, serviceDir)
                val imageFile = File(inputPath)
                if (!imageFile.exists()) {
                    result.put("errMsg", "compressImage: " + hostActivity.getString(R.string.executeFailed) + ", " + hostActivity.getString(R.string.fileNotExist))
                    callback.fail(result)
                    return
                }
                // Keeps the part after the last slash, so /a/b/photo.png becomes photo.png. With
                // no slash, lastIndexOf gives -1 and the whole path is kept.
                val imageFileName = inputPath.substring(inputPath.lastIndexOf("/") + 1)

				// tempFile is the value returned to JS, while filePathNew is the file under the
				// app's temp dir that receives the bytes; both come from the same base name.
				val tempFile = MaFileManager.toTempFileUrl(imageFileName)
				val filePathNew = fileManager.tempDir.child(MaFileManager.toTempFileName(imageFileName)).toFile()
                if (filePathNew.parentFile != null) {
                    if (!filePathNew.parentFile.exists()) {
                        filePathNew.parentFile.mkdirs()
                    }
                } else {
                    filePathNew.parentFile.mkdirs()
                }
                // Any earlier file with this name is removed before the new output is written.
                if (filePathNew.exists()) {
                    filePathNew.delete()
                }
                var fileOutputStream: FileOutputStream?
                val bitmap: Bitmap?
                try {
                    // Opening the stream and decoding share one try, so an exception from either
                    // fails the call.
                    fileOutputStream = FileOutputStream(filePathNew)
                    bitmap = BitmapFactory.decodeFile(inputPath)
                } catch (e: Exception) {
                    Log.d(TAG, e.message ?: "");
                    result.put("errMsg", "compressImage: " + hostActivity.getString(R.string.executeFailed))
                    callback.fail(result)
                    return
                }
                // decodeFile returns null instead of throwing for data it cannot decode; the
                // stream opened above is closed before failing.
                if (bitmap == null) {
                    fileOutputStream.close()
                    result.put("errMsg", "compressImage: "+ hostActivity.getString(R.string.executeFailed) + ", " + hostActivity.getString(R.string.decodeFileError))
                    callback.fail(result)
                    return
                }
                try {
                    // use closes the stream whether or not compress throws. The output format is
                    // always JPEG, whatever the source format.
                    fileOutputStream.use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
                } catch (e: Exception) {
                    Log.e(TAG, "compressImage: fail, $e")
                    result.put("errMsg", "compressImage: " + hostActivity.getString(R.string.executeFailed))
                    callback.fail(result)
                    return
                }

                result.put("errMsg", "compressImage: " + hostActivity.getString(R.string.executeSuccess))
                result.put("tempFilePath", tempFile)
                callback.success(result)
                return
            }
        }

        // Reached when src is absent or empty.
        result.put("errMsg", "compressImage: " + hostActivity.getString(R.string.executeFailed) + ", " + hostActivity.getString(R.string.srcEmpty))
        callback.fail(result)
    }
}
