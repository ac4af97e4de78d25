/*
 * Serves the chooseContact call by passing two permission gates before opening the contact picker:
 * first the SDK's scope.contacts authorization, then the Android READ_CONTACTS runtime permission.
 * simpleInvoke starts the chain, and ChooseContactAuthCallback receives the scope result. From
 * there it either opens the picker directly or requests the runtime permission and continues in
 * onPermissionResult. Every failure reaches the JS callback through failWithMessage as an errMsg
 * object.
 */
package com.huawei.astp.macle.api

import android.Manifest
import android.app.Activity
import android.util.Log
import androidx.core.content.PermissionChecker
import com.huawei.astp.macle.R
import com.huawei.astp.macle.sdk.MacleCallback
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleNativeApi
import com.huawei.astp.macle.sdk.MacleNativeApiContext
import com.huawei.astp.macle.sdk.MacleNativeApiName
import com.huawei.astp.macle.sdk.MacleSdk
import com.huawei.astp.macle.util.ContactChooser
import com.huawei.astp.macle.util.PermissionUtil
import org.json.JSONObject

@MacleNativeApiName("chooseContact")
object ChooseContactApi : MacleNativeApi {
    private var logTag = "[API:chooseContact]"

    /**
     * Carries the activity, context and JS callback across the asynchronous scope check, so the
     * later steps run without any shared state in the object.
     */
    internal class ChooseContactAuthCallback(
        private val activity: Activity,
        private val context: MacleNativeApiContext,
        private val callback: MacleJsCallback
    ) : MacleCallback<JSONObject> {

        override fun onSuccess(result: JSONObject) {
            // Scope authorization alone is not enough to read contacts, so the runtime permission
            // is checked here and requested if it is missing.
            if (!hasContactPermission(activity)) {
                requestPermissionAndPick(context, activity, callback)
                return
            }

            ContactChooser.openContactPicker(activity, callback, context)
        }

        override fun onFail(result: JSONObject) {
            failWithMessage(callback, "chooseContact: contacts permission auth failed.")
        }
    }
    override fun simpleInvoke(context: MacleNativeApiContext, params: JSONObject, callback: MacleJsCallback) {
        val activity = context.macleGui.hostActivity
        MacleSdk.checkPermissionAuth(activity, "scope.contacts", ChooseContactAuthCallback(activity, context, callback))
    }

    private fun hasContactPermission(activity: Activity): Boolean {
        val permission = Manifest.permission.READ_CONTACTS
        // True only for PERMISSION_GRANTED; any other PermissionChecker result, including an
        // app-op denial, counts as missing and leads to a request.
        return PermissionChecker.checkSelfPermission(activity, permission) ==
                PermissionChecker.PERMISSION_GRANTED
    }

    private fun requestPermissionAndPick(
        context: MacleNativeApiContext, activity: Activity, callback: MacleJsCallback
    ) {
        val permissions = arrayOf(Manifest.permission.READ_CONTACTS)
        context.env.eventHandler.requestPermission(activity, permissions) { resultPermissions, grantResults ->
            onPermissionResult(activity, callback, context, resultPermissions, grantResults)
        }
    }

    private fun onPermissionResult(
        activity: Activity,
        callback: MacleJsCallback,
        context: MacleNativeApiContext,
        resultPermissions: Array<String>,
        grantResults: IntArray
    ) {
        // PermissionUtil decides from the grant results whether READ_CONTACTS was granted; the
        // contact permission string resource is passed along for its use.
        if (
            PermissionUtil.checkPermissionGrantResult(
                activity, resultPermissions, grantResults,
                activity.getString(R.string.macle_contact_permission)
            )
        ) {
            ContactChooser.openContactPicker(activity, callback, context)
        } else {
            Log.e(logTag, "getLocationPermission fail")
            failWithMessage(callback,"host app need grant read contacts permission")
        }
    }

    /**
     * Produces the payload {"errMsg": message}, the single shape every failure in this API
     * returns.
     */
    private fun failWithMessage(callback: MacleJsCallback, message: String) {
        callback.fail(
            JSONObject().put("errMsg", message)
        )
    }
}
