/*
 * Handles the reply to the latest-version query that RatingActivity makes when no logo was passed
 * in. It parses the app details and loads their logo into the given view on the UI thread.
 * Failures are only logged, leaving the logo view as it was.
 */
package com.huawei.astp.macle.ui

import android.util.Log
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.huawei.astp.macle.model.MiniAppResponseInfo
import com.huawei.astp.macle.sdk.MacleRequest
import org.json.JSONObject

class RatingLogoCallback(
    private val activity: RatingActivity,
    private val logoView: ImageView
) : MacleRequest.Callback {
    override fun onSuccess(response: String) {
        val jsonObject = JSONObject(response)
        // The "data" field holds a JSON string that Gson parses again. A missing field yields "",
        // which Gson parses to null, and the check below catches that.
        val innerStr = jsonObject.optString("data", "")
        val responseInfo = Gson().fromJson(innerStr, MiniAppResponseInfo::class.java)
        if (responseInfo?.data == null) {
            Log.e(activity.TAG, "query mini app info failed. response invalid!")
            return
        }
        val appInfo = responseInfo.data
        activity.runOnUiThread {
            // The reply may arrive after the user left the screen, and Glide cannot start a load
            // for a destroyed activity.
            if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
            Glide.with(activity)
                .load(appInfo.appLogo)
                .into(logoView)
        }
    }

    override fun onFail(errorCode: Int, errorMsg: String) {
        Log.e(activity.TAG, "query mini app info failed when init rating activity logo")
    }

}
