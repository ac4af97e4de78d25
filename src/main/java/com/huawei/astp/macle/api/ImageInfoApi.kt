/*
 * Answers getImageInfo. simpleInvoke needs an app with an engine and at least one page. It
 * resolves a non-http src against the top page's path and starts a Glide download-only request. On
 * success, ImageLoadListener copies the downloaded file into the temp dir under the src's last
 * path segment. ImageTarget then calls readImageInfo, which reads the width, height, MIME subtype
 * and EXIF orientation and reports them with the virtual path of that copy. Every failure goes to
 * callback.fail with a localized errMsg in the same outParam object.
 */
package com.huawei.astp.macle.api

import android.app.Activity
import android.graphics.BitmapFactory
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import com.bumptech.glide.Glide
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

@MacleNativeApiName("getImageInfo")
class ImageInfoApi : MacleNativeApi {

    fun readImageInfo(file:File, inParam: JSONObject, newFileName: String, callback: MacleJsCallback, activity: Activity){
        try {
            val filePath = file.path
            val options = BitmapFactory.Options()
            // With inJustDecodeBounds set, decodeFile reads only the header into the options' out
            // fields and allocates no pixels.
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(filePath, options)
            inParam.put("width", options.outWidth)
            inParam.put("height", options.outHeight)
            inParam.put("path", MaFileManager.PATHS.toVirtualPath(newFileName))

            val fullType = options.outMimeType
            // Drops the "image/" prefix, so "image/jpeg" becomes "jpeg". When the file cannot be
            // decoded, outMimeType is null and this throws into the catch below.
            val type = fullType.substring(6)
            inParam.put("type", type)

            val exif = ExifInterface(filePath)
            val orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            var orientationValue: String;
            // Maps the EXIF orientation tag to a name. A missing tag, or any value not listed
            // (including "1"), gives "up".
            when (orientation) {
                "3" -> orientationValue = "down"
                "6" -> orientationValue = "right"
                "8" -> orientationValue = "left"
                "2" -> orientationValue = "up-mirrored"
                "4" -> orientationValue = "down-mirrored"
                "5" -> orientationValue = "left-mirrored"
                "7" -> orientationValue = "right-mirrored"
                else -> orientationValue = "up"
            }
            inParam.put("orientation", orientationValue)
            Log.d(LOG_TAG, "outParam: $inParam")

            // Deletes the file Glide delivered, not the temp-dir copy whose path is reported.
            file.delete()
            callback.success(inParam)
        } catch (e: Exception) {
            Log.e(LOG_TAG, e.toString())
            var failMsg = "getImageInfo: " + activity.getString(R.string.executeFailed) + ", " + activity.getString(R.string.obtainImageInfoError)
            // inParam is simpleInvoke's outParam, so any fields already written, such as width and
            // height, go out along with errMsg.
            callback.fail(inParam.put("errMsg",failMsg))
        }
    }

    companion object {
        val instance = ImageInfoApi()
        const val LOG_TAG: String = "MaGetImageInfo"
        fun getLogTag(): String = LOG_TAG
        fun dispatchImageInfo(api: ImageInfoApi, file: File, inParam: JSONObject, newFileName: String, callback: MacleJsCallback, activity: Activity)  {
            api.readImageInfo(file, inParam, newFileName, callback, activity)
        }
    }

    override fun simpleInvoke(
        context: MacleNativeApiContext, inParam: JSONObject, callback: MacleJsCallback
    ) {
        // This object is shared with the listener and the target, so every result and error for
        // this call lands in it.
        val outParam = JSONObject()
        val activity = context.macleGui.hostActivity
        val app = ActivityAppRegistry.getApp(activity.javaClass.name)
        if (app == null) {
            callback.fail(outParam.put("errMsg", "getImageInfo: " + activity.getString(R.string.executeFailed)))
            return
        }
        val miniAppEngine = app.engine
        if (miniAppEngine == null) {
            var errMsg = "getImageInfo: " + activity.getString(R.string.executeFailed)
            callback.fail(outParam.put("errMsg", errMsg))
            return
        }

        val frameLayout = context.macleGui.frameLayout
        if (frameLayout.childCount <= 0) {
            callback.fail(outParam.put("errMsg", "getImageInfo: " + activity.getString(R.string.executeFailed)))
            return
        }
        // The last child is taken as the current page. Its pagePath, under the app's disk
        // directory, becomes the base for relative src values.
        val view = frameLayout.getChildAt(frameLayout.childCount - 1) as BasePage
        val filePath: String = app.diskPath + "/app/" + view.pagePath

        val appManager = miniAppEngine.appManager
        var imgPath: String? = null
        if (inParam.has("src")) imgPath = inParam.optString("src")
        // A missing or empty src fails with the srcEmpty message.
        if (imgPath == null || imgPath.isEmpty()) {
            var errMsg = "getImageInfo: " + activity.getString(R.string.executeFailed) + ", " + activity.getString(R.string.srcEmpty)
            callback.fail(outParam.put("errMsg", errMsg))
            return
        }
        // Any src starting with "http" (https included) goes to Glide unchanged. Other values are
        // resolved to a local path, which must exist.
        if (!imgPath.startsWith("http")) {
            imgPath = appManager.resolvePath(imgPath, filePath)
            if (!File(imgPath).exists()) {
                var errMsg = "getImageInfo: " + activity.getString(R.string.executeFailed) + ", " + activity.getString(R.string.fileNotExist)
                callback.fail(outParam.put("errMsg", errMsg))
                return
            }
        }

        val newFileName: String = imgPath.substring(imgPath.lastIndexOf("/") + 1)
        Glide.with(activity)
            .downloadOnly()
            .listener(ImageLoadListener(callback, outParam, activity, imgPath, appManager, newFileName))
            .load(imgPath)
            .into(ImageTarget(outParam, newFileName, callback, activity))
    }
}
