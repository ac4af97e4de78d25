/*
 * Handles previewImage. It checks that an app and engine exist for the host activity, takes the
 * topmost page in the GUI's frame layout, resolves each requested image URL, and opens a preview
 * activity at the chosen image. Entries that do not start with http are resolved by the engine's
 * app manager against the page's path under the app's disk path. Every failure path sends a
 * localized failure message to script, and success is sent once the activity is started.
 */
package com.huawei.astp.macle.api

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import com.huawei.astp.macle.R
import com.huawei.astp.macle.engine.BasePage
import com.huawei.astp.macle.manager.ActivityAppRegistry
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleNativeApi
import com.huawei.astp.macle.sdk.MacleNativeApiContext
import com.huawei.astp.macle.sdk.MacleNativeApiName
import com.huawei.astp.macle.ui.PreviewImageActivity
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.UnsupportedEncodingException

@MacleNativeApiName("previewImage")
object PreviewImageApi : MacleNativeApi {

    @Throws(UnsupportedEncodingException::class, JSONException::class)
    override fun simpleInvoke(context: MacleNativeApiContext, params: JSONObject, callback: MacleJsCallback) {
        val resultJson = JSONObject()
        val activity: Context = context.macleGui.hostActivity
        val activityName = activity.javaClass.name
        val maApp = ActivityAppRegistry.getApp(activityName)
        if (maApp == null) {
            callback.fail(resultJson.put("errMsg", "previewImage: " + activity.getString(R.string.executeFailed)))
            return
        }
        val engine = maApp.engine
        if (engine == null) {
            callback.fail(resultJson.put("errMsg", "previewImage: " + activity.getString(R.string.executeFailed)))
            return
        }
        val frameLayout: ViewGroup = context.macleGui.frameLayout
        // With no child pages the whole branch is skipped, and the generic failure at the end is
        // sent.
        if (frameLayout.childCount > 0) {
            // the topmost child is the page currently shown
            val basePage = frameLayout.getChildAt(frameLayout.childCount - 1) as BasePage
            val pagePath = basePage.pagePath
            // For example, diskPath /data/x and pagePath pages/index give /data/x/app/pages/index
            // as the base for relative images.
            val sourcePath = "${maApp.diskPath}/app/$pagePath"
            val manager = engine.appManager
            // A missing or empty urls array fails with the urls-empty message. getJSONArray still
            // throws if urls is present but is not an array.
            val urls: JSONArray? = if (params.has("urls")) params.getJSONArray("urls") else null
            if (urls == null || urls.length() == 0) {
                callback.fail(resultJson.put("errMsg", "previewImage: " + activity.getString(R.string.executeFailed) + ", " + activity.getString(R.string.urlsEmpty)))
                return
            }
            val defaultElement = urls.get(0).toString()
            // current defaults to the first URL, so the index stays 0 when current is absent.
            val currentUrl = params.optString("current", defaultElement)
            var index = 0
            val newPreviewImages = mutableListOf<String>()
            for (i in 0 until urls.length()) {
                var newPreviewImage = urls.get(i).toString()
                if (newPreviewImage.isEmpty()) {
                    callback.fail(resultJson.put("errMsg", "previewImage: " + activity.getString(R.string.executeFailed) + ", " + activity.getString(R.string.urlError)))
                    return
                }
                // Matching compares the raw URL before it is resolved. If current matches several
                // entries, the last one wins. If nothing matches, index stays 0.
                if (currentUrl == newPreviewImage) {
                    index = i
                }
                // local images are resolved relative to the current page
                if (!newPreviewImage.startsWith("http")) {
                    // Only entries not starting with "http" are resolved, so https URLs also pass
                    // through unchanged.
                    newPreviewImage = manager.resolvePath(newPreviewImage, sourcePath)
                }
                newPreviewImages.add(newPreviewImage)
            }
            val bundle = Bundle()
            // The cast holds because mutableListOf returns a java.util.ArrayList on the JVM.
            bundle.putStringArrayList("images", newPreviewImages as ArrayList<String>)
            bundle.putInt("currentPosition", if (index >= 0) index else 0)
            val intent = Intent(context.macleGui.hostActivity, PreviewImageActivity::class.java)
            intent.putExtras(bundle)
            context.macleGui.hostActivity.startActivity(intent)
            // Success is sent as soon as the preview activity is started, not when it closes.
            callback.success(resultJson.put("errMsg", "previewImage: " + activity.getString(R.string.executeSuccess)))
            return
        }
        callback.fail(resultJson.put("errMsg", "previewImage: " + activity.getString(R.string.executeFailed)))
    }
}
