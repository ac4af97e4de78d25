/*
 * Handles "loadFontFace". It checks the parameters, picks a unique local file path, downloads the
 * source there on a new thread, and then, on the UI thread, adds an @font-face style to the top
 * page's web view. FontLoadCallback links the download to the UI thread. When "global" is true,
 * the font is also stored in the app engine's customFonts map under a key made from family, style,
 * weight and variant.
 */
package com.huawei.astp.macle.api

import android.app.Activity
import android.text.TextUtils
import com.huawei.astp.macle.engine.ViewEngine
import com.huawei.astp.macle.manager.ActivityAppRegistry
import com.huawei.astp.macle.model.CustomFont
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleNativeApi
import com.huawei.astp.macle.sdk.MacleNativeApiContext
import com.huawei.astp.macle.sdk.MacleNativeApiName
import com.huawei.astp.macle.sdk.MacleRequest
import com.huawei.astp.macle.store.AppDiskStore
import com.huawei.astp.macle.util.RequestUtil
import org.json.JSONObject
import java.util.UUID

@MacleNativeApiName("loadFontFace")
object LoadFontFaceApi : MacleNativeApi {
    /**
     * Gets the download result and posts each outcome to the activity's UI thread, so the
     * injection and the JS callback both run there.
     */
    class FontLoadCallback(
        private val activity: Activity,
        private val global: Boolean,
        private val context: MacleNativeApiContext,
        private val font: CustomFont,
        private val callback: MacleJsCallback
    ) : MacleRequest.Callback {
        /**
         * The request's code and errorMsg are dropped, so script only sees the fixed message
         * below.
         */
        override fun onFail(code: Int, errorMsg: String) {
            activity.runOnUiThread {
                notifyLoadFailed(callback)
            }
        }

        override fun onSuccess(response: String) {
            activity.runOnUiThread {
                injectFontFaceOnUi(global, context, font, callback)
            }
        }

        private fun injectFontFaceOnUi(
            global: Boolean,
            context: MacleNativeApiContext,
            font: CustomFont,
            callback: MacleJsCallback
        ) {
            injectFontFace(global, context, font, callback)
        }

        private fun notifyLoadFailed(callback: MacleJsCallback) {
            val res = JSONObject()
            res.put("errMsg", "loadFontFace failed.")
            res.put("status", "error")
            callback.fail(res)
        }
    }

    private const val TAG = "MaLoadFontFace"

    private fun downloadFontFile(
        source: String,
        context: MacleNativeApiContext,
        font: CustomFont,
        activity: Activity,
        global: Boolean,
        callback: MacleJsCallback
    ) {
        RequestUtil.downloadToPath(
            source,
            "",
            context,
            FontLoadCallback(activity, global, context, font, callback),
            font.fontPath
        )
    }

    private fun loadFontFaceAsync(
        source: String,
        context: MacleNativeApiContext,
        global: Boolean,
        font: CustomFont,
        callback: MacleJsCallback
    ) {
        val activity = context.macleGui.hostActivity
        // The download runs off the calling thread. simpleInvoke returns at once, and the result
        // arrives later through FontLoadCallback.
        val thread = Thread {
            downloadFontFile(source, context, font, activity, global, callback)
        }
        thread.start()
    }

    private fun injectFontFace(
        global: Boolean,
        context: MacleNativeApiContext,
        font: CustomFont,
        callback: MacleJsCallback
    ) {
        val gui = context.macleGui
        val topPage = ViewEngine.findTopPage(gui)
        val app = topPage?.currentWebView
        // The page may be gone, or have no web view, by the time the download finishes. In that
        // case the call fails and the font is not registered.
        if (app == null) {
            callback.fail(JSONObject().put("errMsg", "loadFontFace fail, no page"))
            return
        }
        // The string form of font is placed inside @font-face{...} and a new style element is
        // appended to the head, so every call adds one more element.
        val fontCode =
            "var customStyle = document.createElement('style');" +
                    "customStyle.innerHTML='@font-face{${font}}';" +
                    "document.head.appendChild(customStyle);"
        app.runJavaScript(fontCode)

        if (global) {
            registerCustomFont(context, font)
        }
        callback.success(JSONObject().put("errMsg", "loadFontFace ok.").put("status", "loaded"))
    }

    override fun simpleInvoke(
        apiContext: MacleNativeApiContext,
        jsonParams: JSONObject,
        jsCallback: MacleJsCallback
    ) {
        // 加载字体文件时，同时尝试注册字体
        val global = jsonParams.optBoolean("global", false)
        val family = jsonParams.optString("family")
        val source = jsonParams.optString("source")
        val desc = jsonParams.optJSONObject("desc")
        // Each descriptor falls back to "normal" when desc or its key is absent, so the font built
        // here never has a null style, weight or variant.
        val weight = desc?.optString("weight", "normal") ?: "normal"
        val style = desc?.optString("style", "normal") ?: "normal"
        val variant = desc?.optString("variant", "normal") ?: "normal"
        if (TextUtils.isEmpty(family) || TextUtils.isEmpty(source)) {
            jsCallback.fail(JSONObject().put("errMsg", "invalid param"))
            return
        }
        val activity = apiContext.macleGui.hostActivity
        val activityClassName = activity.javaClass.name
        // Throws if no app is registered for this activity class. The app's id selects the fonts
        // folder.
        val app = ActivityAppRegistry.getApp(activityClassName)!!
        // The suffix starts at the last dot anywhere in source, so ".../a.ttf" gives ".ttf". With
        // no dot, the file has no suffix.
        val fontExt = source.lastIndexOf(".").let { if (it >= 0) source.substring(it) else "" } // 拿到字体文件的后缀，加到文件名末尾
        val fontPath = AppDiskStore.getFontsPath(app.appId)
            .resolve(UUID.randomUUID().toString().replace("-", "") + fontExt).toString()
        loadFontFaceAsync(
            source, apiContext, global, CustomFont(
                family, fontPath, weight, style, variant
            ), jsCallback
        )
    }

    private fun registerCustomFont(context: MacleNativeApiContext, font: CustomFont) {
        val activity = context.macleGui.hostActivity
        val activityClassName = activity.javaClass.name
        val app = ActivityAppRegistry.getApp(activityClassName)!!
        // font id 组装方式：fontFamily_style_weight_variant
        val sb = StringBuilder()
        sb.append(font.familyName)
        if (font.style != null) {
            sb.append("_").append(font.style)
        }
        if (font.weight != null) {
            sb.append("_").append(font.weight)
        }
        if (font.variant != null) {
            sb.append("_").append(font.variant)
        }
        // If the app has no engine, the font is not registered, but success is still reported.
        app.engine?.let { it.customFonts[sb.toString()] = font }
    }
}
