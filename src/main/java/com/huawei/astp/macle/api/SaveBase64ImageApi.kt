/*
 * Handles saveBase64Image. It decodes the base64 text into a bitmap, then asks the SDK for the
 * write-storage scope; once that is granted, it saves the bitmap through the screen utility and
 * reports the utility's result text. Decoding runs before the permission check, so bad input fails
 * without asking for permission.
 */
package com.huawei.astp.macle.api

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import com.huawei.astp.macle.sdk.MacleCallback
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleNativeApi
import com.huawei.astp.macle.sdk.MacleNativeApiContext
import com.huawei.astp.macle.sdk.MacleNativeApiName
import com.huawei.astp.macle.sdk.MacleSdk
import com.huawei.astp.macle.util.ScreenUtils2
import org.json.JSONObject

@MacleNativeApiName("saveBase64Image")
object SaveBase64ImageApi : MacleNativeApi {
    const val tag = "[Api:saveBase64Image]"

    /**
     * Returns null when the text is not valid base64 or the bytes are not an image BitmapFactory
     * can read. The input must be bare base64, because a data-URI prefix contains characters that
     * are not valid base64.
     */
    fun decodeBase64Image(base64: String): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            val pureBase64Encoded = base64
            val decodedBytes = Base64.decode(pureBase64Encoded, Base64.NO_WRAP)
            bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
        } catch (e: Exception) {
            Log.e(tag, e.message!!)
        }
        return bitmap
    }

    @Throws(Exception::class)
    override fun simpleInvoke(context: MacleNativeApiContext, params: JSONObject, callback: MacleJsCallback) {
        // optString returns an empty string for a missing key, so an absent and an empty base64
        // value both fail here.
        val base64 = params.optString("base64")

        if (TextUtils.isEmpty(base64)) {
            callback.fail(JSONObject().put("errMsg", "saveBase64Image: fail, params error"))
            return
        }

        val bitmap: Bitmap? = decodeBase64Image(base64)
        if (bitmap == null) {
            callback.fail(JSONObject().put("errMsg", "saveBase64Image: fail, params error"))
            return
        }

        MacleSdk.checkPermissionAuth(
            context.macleGui.hostActivity,
            "scope.write.storage", SaveImageCallback(context, bitmap, callback)
        )
    }

    /**
     * Holds the decoded bitmap until permission is granted. The save itself runs only in
     * onSuccess.
     */
    private class SaveImageCallback(private val context1: MacleNativeApiContext,
                                    private val bitmap1: Bitmap,
                                    private val callback: MacleJsCallback) :
        MacleCallback<JSONObject> {
        override fun onFail(result: JSONObject?) {
            callback.fail(JSONObject().put("errMsg", "storage permission auth failed."))
        }

        override fun onSuccess(result: JSONObject?) {
            val callbackResult = ScreenUtils2.saveBitmap(context1.macleGui.hostActivity, bitmap1)
            val msg = JSONObject()
            // The saver's return value is put into the message as text, and the script call is
            // reported as a success whatever that value says.
            msg.put("errMsg", "saveBase64Image: $callbackResult")
            callback.success(msg)
        }
    }
}
