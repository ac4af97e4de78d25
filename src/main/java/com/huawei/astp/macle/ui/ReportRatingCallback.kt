/*
 * Tells the user how a rating submission went, on RatingActivity's UI thread, because the request
 * is started from a worker thread. Success shows a toast and leaves the screen through back
 * navigation. Failure shows a toast and keeps the screen open with its input intact.
 */
package com.huawei.astp.macle.ui

import android.util.Log
import android.widget.Toast
import com.huawei.astp.macle.R
import com.huawei.astp.macle.model.CallbackCodeEnum
import com.huawei.astp.macle.model.CallbackInfo
import com.huawei.astp.macle.sdk.MacleRequest

class ReportRatingCallback(private val activity: RatingActivity) : MacleRequest.Callback {
    override fun onSuccess(response: String) {
        Log.d(activity.TAG, "report rating success")
        activity.runOnUiThread {
            Toast.makeText(
                activity,
                activity.getString(R.string.upload_rating_success),
                Toast.LENGTH_LONG
            ).show()
            activity.onBackPressed()
        }
    }

    override fun onFail(errorCode: Int, errorMsg: String) {
        Log.d(activity.TAG, "report rating failed")
        activity.runOnUiThread {
            Toast.makeText(
                activity,
                activity.getString(R.string.upload_rating_failed),
                Toast.LENGTH_LONG
            ).show()
        }

        // Only host-unavailable failures also log the full error code and message.
        if (errorCode == CallbackCodeEnum.HOST_APP_UNAVAILABLE.value) {
            Log.e(
                activity.TAG,
                CallbackInfo(errorCode, errorMsg)
                    .toString()
            )
        }
    }

}
