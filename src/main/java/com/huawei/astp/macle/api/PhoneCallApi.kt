/*
 * Handles makePhoneCall by opening the dialer with a number taken from the JS params. simpleInvoke
 * stores the context in the object, then checks that phoneNumber exists, is a String and is not
 * empty. It fails with a localized message at the first check that does not pass. buildParamError
 * reads that stored context, so it must be set first.
 */
package com.huawei.astp.macle.api

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import com.huawei.astp.macle.R
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleNativeApi
import com.huawei.astp.macle.sdk.MacleNativeApiContext
import com.huawei.astp.macle.sdk.MacleNativeApiName
import org.json.JSONObject

/**
 * 拨打电话功能
 */
@MacleNativeApiName("makePhoneCall")
object PhoneCallApi: MacleNativeApi {
    var TAG = "[API:makePhoneCall]"

    lateinit var context: MacleNativeApiContext

    override fun simpleInvoke(context: MacleNativeApiContext, params: JSONObject, callback: MacleJsCallback) {
        this.context = context

        // get throws when the key is absent, which becomes the undefined-number error. A present
        // value of another type, such as a number, goes on to the type check below.
        val tmp = try {
            params.get("phoneNumber")
        } catch (e: Exception) {
            val paramError = context.macleGui.hostActivity.getString(R.string.undefinedPhoneNumber)
            failPhoneCall(buildParamError(paramError), callback)
            return
        }

        // 参数类型检查
        val phoneNumber = if (tmp is String) {
            tmp
        } else {
            val paramError = context.macleGui.hostActivity.getString(R.string.shouldBeString)
            failPhoneCall(buildParamError(paramError), callback)
            return
        }

        // 参数内容检查
        if (TextUtils.isEmpty(phoneNumber)) {
            val paramError = context.macleGui.hostActivity.getString(R.string.shouldNotEmpty)
            failPhoneCall(buildParamError(paramError), callback)
            return
        }
        // 拨打电话
        dialPhone(phoneNumber, context.macleGui.hostActivity)

        // 调用成功
        succeedPhoneCall(callback)
    }

    fun dialPhone(phoneNumber: String, hostActivity: Activity) {
        // ACTION_DIAL only fills in the dialer for the user to confirm. Success is reported as
        // soon as startActivity returns.
        val intent = Intent(Intent.ACTION_DIAL)
        val data = Uri.parse("tel:$phoneNumber")
        intent.data = data
        hostActivity.startActivity(intent)
    }

    fun failPhoneCall(errorMessage: String, callback: MacleJsCallback) {
        Log.d(TAG, "makePhoneCall fail:$errorMessage")
        val errorRes = JSONObject()
        errorRes.put("errMsg", "makePhoneCall:$errorMessage")
        callback.fail(errorRes)
    }

    fun succeedPhoneCall(callback: MacleJsCallback) {
        Log.d(TAG, "makePhoneCall success")
        val successRes = JSONObject()
        successRes.put("errMsg", "makePhoneCall:ok")
        callback.success(successRes)
    }

    fun buildParamError(paramError: String): String {
        // Builds "fail " plus the parameter-error text, a space and the specific reason.
        // failPhoneCall then prefixes the whole string with "makePhoneCall:".
        return "fail " + context.macleGui.hostActivity.getString(R.string.makePhoneCallParameterError) + " " + paramError
    }
}
