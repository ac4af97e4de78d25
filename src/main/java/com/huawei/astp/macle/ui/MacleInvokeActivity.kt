/*
 * Starts a mini app from the RsMiniAppInfo and JSON params in its intent and closes itself,
 * reporting the outcome as its activity result: 0 on success, -1 when appInfo is missing,
 * otherwise the failure code from the callback or -2.
 */
package com.huawei.astp.macle.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.huawei.astp.macle.model.CallbackInfo
import com.huawei.astp.macle.model.RsMiniAppInfo
import com.huawei.astp.macle.sdk.MacleCallback
import com.huawei.astp.macle.sdk.v2.MacleClient
import org.json.JSONObject

class MacleInvokeActivity : AppCompatActivity() {
    companion object {
        const val RESULT_SUCCESS = 0
        const val RESULT_VALID_PARAM = -1
        const val RESULT_FAIL = -2
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val miniAppInfo = intent.getParcelableExtra<RsMiniAppInfo>("appInfo")
        if (null == miniAppInfo) {
            setResult(RESULT_VALID_PARAM)
            finish()
            return
        }

        val params = intent.getStringExtra("params")?:""
        MacleClient.startApplet(
            this, miniAppInfo, JSONObject(params), object : MacleCallback<CallbackInfo?> {
                override fun onSuccess(param: CallbackInfo?) {
                    setResult(RESULT_SUCCESS)
                    finish()
                }

                override fun onFail(param: CallbackInfo?) {
                    // The code carried by the failure info takes priority; -2 is used when the
                    // info or its code is null.
                    setResult(param?.code?:RESULT_FAIL)
                    finish()
                }
            }
        )
    }
}
