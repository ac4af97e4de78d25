/*
 * Shows a toast on the host activity for a mini-program call and reports the outcome to JS through
 * the callback. It reads title, icon, image, duration and mask from the params, filling in
 * defaults for absent keys. It then finds the app registered for the host activity class and that
 * app's engine, and resolves the image path relative to the topmost page's folder under the app's
 * disk path. Each missing piece ends the call with a fail errMsg before any toast is drawn.
 */
package com.huawei.astp.macle.api

import com.huawei.astp.macle.R
import com.huawei.astp.macle.engine.BasePage
import com.huawei.astp.macle.manager.ActivityAppRegistry
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleNativeApi
import com.huawei.astp.macle.sdk.MacleNativeApiContext
import com.huawei.astp.macle.sdk.MacleNativeApiName
import com.huawei.astp.macle.ui.MaBaseActivity
import org.json.JSONObject
import java.io.File

@MacleNativeApiName("showToast")
object ShowToastApi : MacleNativeApi {
    /**
     * 显示提示框 API
     * 展示消息提示框
     */
    override fun simpleInvoke(
        context: MacleNativeApiContext,
        params: JSONObject,
        callback: MacleJsCallback
    ) {
        val result = JSONObject()
        val hostActivity = context.macleGui.hostActivity

        // Only an absent title key fails here; a title that is present, even an empty string, is
        // passed on.
        val title: String? = if (params.has("title")) params.getString("title") else null
        if (title == null) {
            callback.fail(result.put("errMsg", "showToast: " + hostActivity.getString(R.string.executeFailed) + ", " + hostActivity.getString(R.string.titleEmpty)))
            return
        }

        // Absent keys fall back to icon "success", duration 1500, mask false and no image.
        val icon = if (params.has("icon")) params.getString("icon") else "success"
        var image: String? = if (params.has("image")) params.getString("image") else null
        val duration = if (params.has("duration")) params.getLong("duration") else 1500L
        val mask = if (params.has("mask")) params.getBoolean("mask") else false

        // The app is looked up by the host activity's class name, so the registry must hold an
        // entry under that class name.
        val app = ActivityAppRegistry.getApp(hostActivity.javaClass.name)
        if (app == null) {
            callback.fail(result.put("errMsg", "showToast: " + hostActivity.getString(R.string.executeFailed)))
            return
        }

        val currentEngine = app.engine
        if (currentEngine == null) {
            callback.fail(result.put("errMsg", "showToast: " + hostActivity.getString(R.string.executeFailed)))
            return
        }

        val frameLayout = context.macleGui.frameLayout
        val pagesCount = frameLayout.childCount
        if (pagesCount <= 0) {
            callback.fail(result.put("errMsg", "showToast: " + hostActivity.getString(R.string.executeFailed)))
            return
        }
        // The last child of the frame layout is the topmost page, and its path anchors relative
        // image paths.
        val currentPage = frameLayout.getChildAt(pagesCount - 1) as BasePage
        // For example, diskPath "/d" and pagePath "pages/a" give "/d/app/pages/a".
        val diskPath = app.diskPath + "/app/" + currentPage.pagePath
        val appManager = currentEngine.appManager
        if (image != null) {
            // An image that resolves to no existing file becomes null, so the toast is still
            // shown, just without the image.
            image = appManager.resolvePath(image, diskPath).let { if (File(it).exists()) it else null }
        }

        // showToast is called on MaBaseActivity, so any other host activity type makes the call
        // fail here.
        if (hostActivity !is MaBaseActivity) {
            callback.fail(result.put("errMsg", "showToast: " + hostActivity.getString(R.string.executeFailed)))
            return
        }

        hostActivity.showToast(title, icon, mask, duration, image)
        callback.success(result.put("errMsg", "showToast: " + hostActivity.getString(R.string.executeSuccess)))
    }
}
