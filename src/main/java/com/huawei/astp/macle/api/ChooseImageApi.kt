/*
 * Serves the chooseImage call by showing a bottom dialog that offers camera or album. The chosen
 * source then runs through the SDK scope check and the Android runtime permission before
 * ChooseImageUtil is handed the work, and the outcome goes back to JavaScript. The current
 * request's context and JS callback live in two lateinit fields set by simpleInvoke and read by
 * reportFailure and reportSuccess, so simpleInvoke must run before any result arrives. A later
 * call overwrites both fields, so results still pending from an earlier call go to the newer
 * callback.
 */
package com.huawei.astp.macle.api

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.net.Uri
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.huawei.astp.macle.R
import com.huawei.astp.macle.manager.ActivityAppRegistry
import com.huawei.astp.macle.sdk.MacleCallback
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleNativeApi
import com.huawei.astp.macle.sdk.MacleNativeApiContext
import com.huawei.astp.macle.sdk.MacleNativeApiName
import com.huawei.astp.macle.sdk.MacleSdk
import com.huawei.astp.macle.util.ChooseImageUtil
import com.huawei.astp.macle.util.PermissionUtil
import org.json.JSONArray
import org.json.JSONObject

@MacleNativeApiName("chooseImage")
object ChooseImageApi : MacleNativeApi {
    private val logTag = "MaChooseImage"

    /**
     * Shared with every callback below; reading it before the first simpleInvoke throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var context: MacleNativeApiContext
    private lateinit var jsCallback: MacleJsCallback

    private class CameraAuthCallback(private val activity: Activity) : MacleCallback<JSONObject> {
        override fun onSuccess(result: JSONObject) {
            requestCameraPermissionAndOpen(activity)
        }

        override fun onFail(result: JSONObject) {
            reportFailure("camera permission auth failed.")
        }
    }

    /**
     * requestCode receives the count read in simpleInvoke and passes it on unchanged to
     * ChooseImageUtil.chooseImages.
     */
    private class AlbumAuthCallback(
        private val activity: Activity,
        private val requestCode: Int
    ) : MacleCallback<JSONObject> {
        override fun onSuccess(result: JSONObject) {
            checkAlbumPermissionAndOpen(activity, requestCode)
        }

        override fun onFail(result: JSONObject) {
            reportFailure("album permission auth failed.")
        }
    }

    /**
     * Album results: the picked URIs are resolved by ChooseImageUtil, and the first two entries of
     * its result become tempFilePaths and tempFiles.
     */
    internal val AlbumChooseCallback = object : AlbumScanCallback {
        override fun fail(errMsg: String) {
            reportFailure(errMsg)
        }

        override fun success(imageUris: ArrayList<Uri>, activity: Activity) {
            val result = ChooseImageUtil.resolveUris(imageUris, activity)
            if (result.isNotEmpty()) {
                reportSuccess(result[0], result[1])
            } else {
                reportFailure("")
            }
        }
    }

    internal val CameraChooseCallback = object : AlbumScanCallback {
        override fun fail(errMsg: String) {
            reportFailure(errMsg)
        }

        // The camera path ignores imageUris and takes its results from
        // ChooseImageUtil.collectResults instead.
        override fun success(imageUris: ArrayList<Uri>, activity: Activity) {
            val result = ChooseImageUtil.collectResults()
            if (result.isNotEmpty()) {
                reportSuccess(result[0], result[1])
            } else {
                reportFailure("")
            }
        }
    }

    override fun simpleInvoke(context: MacleNativeApiContext, params: JSONObject, callback: MacleJsCallback
    ) {
        val ret = JSONObject()
        val activity = context.macleGui.hostActivity
        // The host activity's class name is the registry key. Without a registered app that has an
        // engine, the call fails at once, before any dialog is shown.
        val app = ActivityAppRegistry.getApp(activity::class.java.name)
        if (app == null) {
            callback.fail(ret.put("errMsg", "chooseImage: ${activity.getString(R.string.executeFailed)}"))
            return
        }
        if (app.engine == null) {
            callback.fail(ret.put("errMsg", "chooseImage: ${activity.getString(R.string.executeFailed)}"))
            return
        }

        // Stored before parsing so that reportFailure can build its message; jsCallback is stored
        // later, just before the dialog opens.
        this.context = context
        // Defaults to 9 when count is absent or cannot be read as an int.
        val count = params.optInt("count", 9)
        // sizeType is read but not used further
        val sizeType = if (params.has("sizeType")) {
            params.getJSONArray("sizeType")
        } else {
            JSONArray()
                .put("origin")
                .put("compressed")
        }
        // A missing sourceType means both sources are offered, because the default array lists
        // camera and album.
        val sourceType = if (params.has("sourceType")) {
            params.getJSONArray("sourceType")
        } else {
            JSONArray()
                .put("camera")
                .put("album")
        }

        jsCallback = callback
        showChooserDialog(context, sourceType, count)
    }

    private fun showChooserDialog(context: MacleNativeApiContext, sourceType: JSONArray, count: Int) {
        val activity = context.macleGui.hostActivity
        val dialog = Dialog(activity, R.style.MacleDialogTheme)
        dialog.setContentView(View.inflate(activity, R.layout.choose_image_dialog, null))
        val window = dialog.window
        window?.setGravity(Gravity.BOTTOM)
        window?.setWindowAnimations(R.style.main_menu_animStyle)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.show()
        dialog.setCanceledOnTouchOutside(true)
        // Fires on a back press or a touch outside the dialog. The dismiss() calls elsewhere do
        // not trigger it, so each button handler below settles its own outcome.
        dialog.setOnCancelListener {
            reportFailure(activity.getString(R.string.cancel_btn))
        }

        val cameraBtn = dialog.findViewById<Button>(R.id.camera)
        val albumBtn = dialog.findViewById<Button>(R.id.album)
        val cancelBtn = dialog.findViewById<Button>(R.id.choose_cancel)

        // Because dismiss() does not call the cancel listener, the cancel button must report the
        // failure itself, using the cancel_btn text as errMsg.
        cancelBtn.setOnClickListener { v ->
            dialog.dismiss()
            val cancelMsg = activity.getString(R.string.cancel_btn)
            reportFailure(cancelMsg)
        }

        // Only a one-element sourceType hides a button: ["album"] hides the camera button and
        // ["camera"] hides the album button. Any other single value, or a longer array, leaves
        // both visible.
        if (sourceType.length() == 1) {
            if (sourceType.get(0) == "album") {
                cameraBtn.visibility = View.GONE
            } else if (sourceType.get(0) == "camera") {
                albumBtn.visibility = View.GONE
            }
        }

        // No failure is reported when the dialog closes here; the outcome comes later from
        // CameraAuthCallback.
        cameraBtn.setOnClickListener { v ->
            MacleSdk.checkPermissionAuth(activity,"scope.camera", CameraAuthCallback(activity))
            dialog.dismiss()
        }

        albumBtn.setOnClickListener { v ->
            MacleSdk.checkPermissionAuth(activity,"scope.photosAlbums", AlbumAuthCallback(activity, count))
            dialog.dismiss()
        }
    }

    /**
     * With executeFailed resolving to X and errMsg "cancel", JS receives errMsg "chooseImage: X,
     * cancel".
     */
    fun reportFailure(errMsg: String) {
        val ret = JSONObject()
        val msg = context.macleGui.hostActivity.getString(R.string.executeFailed) + ", $errMsg"
        ret.put("errMsg", "chooseImage: $msg")
        jsCallback.fail(ret)
    }

    /**
     * On success, errMsg is "chooseImage:" followed directly by the executeSuccess text with no
     * space, and the two arrays from ChooseImageUtil are added beside it.
     */
    fun reportSuccess(tempFileList: JSONArray, tempFiles: JSONArray) {
        val ret = JSONObject()
        val msg = context.macleGui.hostActivity.getString(R.string.executeSuccess)
        ret.put("errMsg", "chooseImage:$msg")
        ret.put("tempFilePaths", tempFileList)
        ret.put("tempFiles", tempFiles)
        Log.d(logTag, "success callback result: $ret")
        jsCallback.success(ret)
    }

    /**
     * Opens the album right away if the storage permissions are already held. Otherwise it asks
     * through the host's event handler and resumes in onStoragePermissionResult.
     */
    private fun checkAlbumPermissionAndOpen(activity: Activity, requestCode: Int) {
        if (PermissionUtil.hasPermissions(activity,
                PermissionUtil.getStoragePermissions())) {
            ChooseImageUtil.chooseImages(activity, true, requestCode, AlbumChooseCallback)
        } else {
            context.env.eventHandler.requestPermission(
                activity,
                PermissionUtil.getStoragePermissions()
            ) { permissions: Array<String>, grantResults: IntArray ->
                onStoragePermissionResult(activity, permissions, grantResults, requestCode)
            }
        }
    }

    /**
     * Same shape as the album path, but for the CAMERA permission, resuming in
     * onCameraPermissionResult.
     */
    private fun requestCameraPermissionAndOpen(activity: Activity) {
        val permissions = arrayOf(Manifest.permission.CAMERA)
        if (PermissionUtil.hasPermissions(activity, permissions)) {
            ChooseImageUtil.takePhoto(activity, CameraChooseCallback)
        } else {
            context.env.eventHandler.requestPermission(activity, permissions) { resultPermissions, grantResults ->
                onCameraPermissionResult(activity, resultPermissions, grantResults)
            }
        }
    }

    /**
     * A refusal is reported with the cameraPermissionDenied text appended after the executeFailed
     * prefix.
     */
    private fun onCameraPermissionResult(activity: Activity, permissions: Array<String>, grantResults: IntArray) {
        if (PermissionUtil.checkPermissionGrantResult(
                activity, permissions, grantResults,
                activity.getString(R.string.cameraPermission)
            )
        ) {
            ChooseImageUtil.takePhoto(activity, CameraChooseCallback)
        } else {
            val errMsg = context.macleGui.hostActivity.getString(R.string.cameraPermissionDenied)
            reportFailure(errMsg)
        }
    }

    /**
     * Storage counterpart of onCameraPermissionResult; a grant opens the album with the same
     * requestCode the permission request carried.
     */
    private fun onStoragePermissionResult(activity: Activity, permissions: Array<String>, grantResults: IntArray, requestCode: Int) {
        if (PermissionUtil.checkPermissionGrantResult(
                activity, permissions, grantResults,
                activity.getString(R.string.storagePermission)
            )
        ) {
            ChooseImageUtil.chooseImages(activity, true, requestCode, AlbumChooseCallback)
        } else {
            val errMsg = context.macleGui.hostActivity.getString(R.string.albumPermissionDenied)
            reportFailure(errMsg)
        }
    }
}
