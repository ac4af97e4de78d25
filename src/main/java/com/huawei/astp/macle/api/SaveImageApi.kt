/*
 * Saves a Base64-encoded image from the mini-app to the device, but only after the
 * "scope.write.storage" scope is granted. simpleInvoke only asks MacleSdk for that scope. The
 * decoding and saving happen in SaveImageAuthCallback.onSuccess, and a denied scope fails the JS
 * call.
 */
package com.huawei.astp.macle.api

import android.graphics.BitmapFactory
import android.util.Base64
import com.huawei.astp.macle.sdk.MacleCallback
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleNativeApi
import com.huawei.astp.macle.sdk.MacleNativeApiContext
import com.huawei.astp.macle.sdk.MacleNativeApiName
import com.huawei.astp.macle.sdk.MacleSdk
import com.huawei.astp.macle.util.ScreenUtils2
import org.json.JSONObject

@MacleNativeApiName("saveImage")
object SaveImageApi : MacleNativeApi {
    /**
     * Always answers through success, even when saving failed; JS reads the outcome from the
     * boolean "result" field.
     */
    private fun sendResult(success: Boolean, callback: MacleJsCallback) {
        val ret = JSONObject()
        ret.put("result", success)
        callback.success(ret)
    }

    override fun simpleInvoke(
        context: MacleNativeApiContext,
        params: JSONObject,
        callback: MacleJsCallback
    ) {
        // The content is only decoded after the scope check succeeds, inside the callback.
        val content = params.optString("content")

        MacleSdk.checkPermissionAuth(context.macleGui.hostActivity,
            "scope.write.storage",
            SaveImageAuthCallback(content, context, callback)
        );
    }

    // 保存图片的权限回调
    private class SaveImageAuthCallback(
        private val content: String,
        private val context: MacleNativeApiContext,
        private val callback: MacleJsCallback
    ) : MacleCallback<JSONObject> {

        override fun onSuccess(result: JSONObject) {
            // Any exception, such as bad Base64 or a null bitmap tripping the non-null assertion,
            // ends as result false rather than a fail callback.
            try {
                val bytes = Base64.decode(content, Base64.DEFAULT)
                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)!!
                val activity = context.macleGui.hostActivity
                val isSuccess = ScreenUtils2.saveBitmap(activity, bitmap);
                sendResult(isSuccess, callback)
            } catch (e: Exception) {
                sendResult(false, callback)
            }
        }

        override fun onFail(result: JSONObject) {
            callback.fail(JSONObject().put("errMsg", "storage permission auth failed."))
        }
    }
}
