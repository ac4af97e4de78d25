/*
 * Dismisses the soft keyboard for the host activity on script request. It asks the input method
 * manager to hide input for the window of the currently focused view, then clears that focus.
 */
package com.huawei.astp.macle.api

import android.content.Context
import android.view.inputmethod.InputMethodManager
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleNativeApi
import com.huawei.astp.macle.sdk.MacleNativeApiContext
import com.huawei.astp.macle.sdk.MacleNativeApiName
import org.json.JSONObject

@MacleNativeApiName("hideKeyboard")
object HideKeyboardApi : MacleNativeApi {
    override fun simpleInvoke(context: MacleNativeApiContext, params: JSONObject,
                                  callback: MacleJsCallback) {
        try {
            val hostActivity = context.getMacleGui().getHostActivity()
            val inputMethodManager =
                hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            val view = hostActivity.getCurrentFocus()
            // With no focused view nothing is hidden, yet the call still reports success with an
            // empty object.
            if (view != null) {
                inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
                view.clearFocus()
            }
            callback.success(JSONObject())
        } catch (e: IllegalStateException) {
            callback.fail(JSONObject().put("errMsg", "hide keyboard fail. IllegalStateException occurred."))
        } catch (e: Exception) {
            callback.fail(JSONObject().put("errMsg", "hide keyboard fail. exception occurred."))
        }
    }
}
