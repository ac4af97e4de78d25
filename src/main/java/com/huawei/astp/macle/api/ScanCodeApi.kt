/*
 * Runs a barcode scan for a JS caller in stages. simpleInvoke stores the context and callback and
 * builds the wanted formats, then asks MacleSdk for "scope.camera" authorization.
 * CameraPermissionCallback then checks or requests the CAMERA permission and calls startScan,
 * which launches ScanCodeActivity through BaseActivity's scan launcher. handleScanResult receives
 * the outcome and answers through reportSuccess or reportFailure. Because the callback, context,
 * options and scanning flag live in one singleton, a new call overwrites the previous one's state,
 * and results reach the latest caller.
 */
package com.huawei.astp.macle.api

import android.Manifest
import android.app.Activity
import android.util.Log
import com.huawei.astp.macle.R
import com.huawei.astp.macle.sdk.MacleCallback
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleNativeApi
import com.huawei.astp.macle.sdk.MacleNativeApiContext
import com.huawei.astp.macle.sdk.MacleNativeApiName
import com.huawei.astp.macle.sdk.MacleSdk
import com.huawei.astp.macle.ui.BaseActivity
import com.huawei.astp.macle.ui.ScanCodeActivity
import com.huawei.astp.macle.util.PermissionUtil
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import org.json.JSONArray
import org.json.JSONObject

@MacleNativeApiName("scanCode")
object ScanCodeApi : MacleNativeApi {
    private const val LOG_TAG = "[API:scanCode]"
    /**
     * Set only by simpleInvoke. Calling handleScanResult or a report method before any
     * simpleInvoke throws UninitializedPropertyAccessException.
     */
    private lateinit var callback: MacleJsCallback
    private lateinit var context: MacleNativeApiContext

    private var onlyFromCamera = false
    private val barcodeFormats = ArrayList<String>()
    /**
     * Set to true when a scan is launched. Set back to false after a handled result or when the
     * launch is impossible. A cancel result that arrives while this is false is ignored.
     */
    private var scanning = false

    override fun simpleInvoke(
        context: MacleNativeApiContext,
        params: JSONObject,
        callback: MacleJsCallback
    ) {
        this.context = context
        Log.d(LOG_TAG, "input: $params")
        this.callback = callback

        val activity: Activity = context.macleGui
            .hostActivity

        // 仅允许从相机扫码，该标志会传给扫码界面。
        onlyFromCamera = params.optBoolean("onlyFromCamera")
        // Cleared on every call so that formats from an earlier request do not carry over.
        barcodeFormats.clear()
        // barCode：一维码
        // qrCode：二维码
        // datamatrix：Data Matrix
        // pdf417：PDF417
        val scanType: JSONArray? = params.optJSONArray("scanType")
        if (scanType != null) {
            for (i in 0 until scanType.length()) {
                // Unknown names are skipped, and repeats add duplicates. For example,
                // ["barCode","qrCode"] yields all one-dimensional types plus QR_CODE. An empty or
                // absent scanType leaves the list empty, so no format restriction is set.
                when (scanType[i].toString()) {
                    "barCode" -> barcodeFormats.addAll(ScanOptions.ONE_D_CODE_TYPES)
                    "qrCode" -> barcodeFormats.add("QR_CODE")
                    "datamatrix" -> barcodeFormats.add("DATA_MATRIX")
                    "pdf417" -> barcodeFormats.add("PDF_417")
                }
            }
        }

        // 鉴权
        MacleSdk.checkPermissionAuth(
            activity, "scope.camera",
            CameraPermissionCallback(activity)
        )
    }

    private fun startScan(activity: Activity) {
        setScanning(true)

        val options = ScanOptions()
        options.setCaptureActivity(ScanCodeActivity::class.java)
        // These extras are read by ScanCodeActivity, which is launched in place of the library's
        // default capture screen.
        options.addExtra("hostActivity", activity.javaClass.name)
        options.addExtra("onlyFromCamera", onlyFromCamera)
        options.setBeepEnabled(false)
        options.setPrompt(activity.getString(R.string.macle_scan_tips))
        if (barcodeFormats.isNotEmpty()) {
            options.setDesiredBarcodeFormats(barcodeFormats)
        }

        // Only BaseActivity offers the scan launcher. Any other host clears the flag at once and
        // fails with errMsg "scanCode:fail".
        if (activity is BaseActivity) {
            activity.scan.launch(options)
        } else {
            setScanning(false)
            reportFailure("fail")
        }
    }

    /**
     * Three cases are handled. Non-null contents mean success with the format name. Null contents
     * with an intent mean a scan error. Null contents with no intent mean a cancel, which is
     * reported only while a scan is marked active; that branch returns before the flag is reset.
     */
    fun handleScanResult(result: ScanIntentResult) {
        if (result.contents != null) {
            Log.d(LOG_TAG, result.contents)
            reportSuccess(result.contents, result.formatName)
        } else {
            val activityResultIntent = result.originalIntent
            val errorMsg: String
            if (activityResultIntent != null) {
                // 扫码异常
                errorMsg = "fail"
            } else {
                // 扫码已取消；扫码流程已结束时通过标志位忽略当前回调。
                if (!scanning) {
                    Log.e(LOG_TAG, "scan code has process end. no need to handle.")
                    return
                }
                errorMsg = "fail ${context.macleGui.hostActivity.getString(R.string.cancel)}"
            }
            reportFailure(errorMsg)
        }
        setScanning(false)
    }

    fun reportSuccess(scanCode: String, scanType: String) {
        Log.d(LOG_TAG, "scanCode success")
        val jsMsg = JSONObject()
        jsMsg.put("errMsg", "scanCode:ok")
        jsMsg.put("result", scanCode)
        jsMsg.put("scanType", scanType)
        callback.success(jsMsg)
    }

    fun reportFailure(errorMsg: String) {
        Log.d(LOG_TAG, "scanCode fail:$errorMsg")
        val jsMsg = JSONObject()
        jsMsg.put("errMsg", "scanCode:$errorMsg")
        callback.fail(jsMsg)
    }

    class CameraPermissionCallback(val activity: Activity) :
        MacleCallback<JSONObject> {

        override fun onSuccess(it: JSONObject) {
            val requestPermissions = getCameraPermissions()
            // 已有相机权限时直接扫码，否则先申请权限。
            if (PermissionUtil.hasPermissions(
                    activity,
                    requestPermissions
                )
            ) {
                startScan(activity)
                return
            }
            // onPermissionResult is passed as a function reference, so the scan continues only
            // after the host's permission dialog returns.
            context.env.eventHandler.requestPermission(
                activity,
                requestPermissions,
                ::onPermissionResult
            )
        }

        override fun onFail(it: JSONObject) {
            // This goes straight to callback.fail rather than reportFailure, so this errMsg has no
            // "scanCode:" prefix.
            callback.fail(
                JSONObject().put("errMsg", "scanCode permission auth fail")
            )
        }

        fun onPermissionResult(resultPermissions: Array<String>, grantResults: IntArray) {
            val authInfo = activity.getString(R.string.cameraPermission)
            val grant = PermissionUtil
                .checkPermissionGrantResult(
                    activity,
                    resultPermissions,
                    grantResults,
                    authInfo
                )
            // On denial, the scan is never started and the scanning flag stays unchanged.
            if (!grant) {
                Log.e(LOG_TAG, "getCameraPermission fail")
                reportFailure(
                    "fail: ${context.macleGui.hostActivity.getString(R.string.scanCodePermissionDenied)}"
                )
                return
            }
            startScan(activity)
        }
    }

    private fun getCameraPermissions() = arrayOf(Manifest.permission.CAMERA)

    fun setScanning(scanning: Boolean) {
        this.scanning = scanning
    }
}
