/*
 * Groups Android runtime permissions by API level and checks, requests and evaluates them for the
 * SDK. A fixed table maps each internal request code to a set of permissions. requestCodeFor uses
 * this table to pick a code for a request, and registerCallback and getCallback store a
 * MaclePermissionCallback under that code until the result comes back. checkPermissionGrantResult
 * and verifyGrantResults read the grant results. If the system will no longer show a rationale for
 * a denied permission, they open a dialog that leads to the app's settings page.
 */
package com.huawei.astp.macle.util

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.PermissionChecker
import com.huawei.astp.macle.R
import com.huawei.astp.macle.sdk.MaclePermissionCallback

object PermissionUtil {
    private const val TAG = "[PermissionUtil]"
    const val ACTION_MANAGE_WRITE_SETTINGS: String = "android.settings.action.MANAGE_WRITE_SETTINGS"
    /**
     * This map is shared and mutable. Registering a second callback under the same request code
     * replaces the first.
     */
    private val callbacks: MutableMap<Int, MaclePermissionCallback> // Map<permissionRequestCode, Callback>
    private val permissionsByRequestCode: Map<Int, Array<String>> // map of permissions and their corresponding request code
    private const val REQUEST_LOCATION = 1
    private const val REQUEST_CONTACTS = 2
    private const val REQUEST_CAMERA = 3
    private const val REQUEST_STORAGE = 4
    private const val REQUEST_CALL_PHONE = 5
    private const val REQUEST_VIBRATE = 6
    private const val REQUEST_RECORD_AUDIO = 7

    init {
        callbacks = LinkedHashMap()
        // mutableMapOf keeps insertion order, so requestCodeFor scans these groups in code order 1
        // to 7.
        permissionsByRequestCode =
            mutableMapOf<Int, Array<String>>(
                Pair(
                    REQUEST_LOCATION,
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                    ),
                ),
                Pair(
                    REQUEST_CONTACTS,
                    arrayOf(
                        Manifest.permission.READ_CONTACTS,
                    ),
                ),
                Pair(
                    REQUEST_CAMERA,
                    arrayOf(
                        Manifest.permission.CAMERA,
                    ),
                ),
                Pair(
                    REQUEST_STORAGE,
                    arrayOf(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_VIDEO,
                    ),
                ),
                Pair(
                    REQUEST_CALL_PHONE,
                    arrayOf(
                        Manifest.permission.CALL_PHONE,
                    ),
                ),
                Pair(
                    REQUEST_VIBRATE,
                    arrayOf(
                        Manifest.permission.VIBRATE,
                    ),
                ),
                Pair(
                    REQUEST_RECORD_AUDIO,
                    arrayOf(
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.READ_MEDIA_AUDIO,
                    ),
                ),
            )
    }

    fun getStoragePermissions(): Array<String> {
        // From API 33, media reads use the granular READ_MEDIA_* permissions. Below that,
        // READ_EXTERNAL_STORAGE covers them.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {  // Android 13/API 33
            arrayOf(
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
            )
        } else {
            arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
            )
        }
    }

    fun bluetoothPermissions(): Array<String> {
        // From API 31, Bluetooth access uses the runtime permissions BLUETOOTH_SCAN and
        // BLUETOOTH_CONNECT in place of the legacy pair.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {  // Android 12/API 31
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN)
        }
    }

    fun getAudioPermissions(): Array<String> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {  // Android 13/API 33
            arrayOf(
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_MEDIA_AUDIO,
            )
        } else {
            // Below API 33, audio access also asks for both external storage permissions.
            arrayOf(
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
            )
        }
    }

    fun getCallback(requestCode: Int): MaclePermissionCallback? {
        return callbacks[requestCode]
    }

    fun checkPermissionGrantResult(
        activity: Activity,
        permissions: Array<String>,
        grantResults: IntArray,
        permissionInfo: String,
    ): Boolean {
        Log.d(TAG, "check permission grant result.")
        Log.d(TAG, "permissions: [${permissions.joinToString()}], permissionResults: [${grantResults.joinToString()}]")
        // An empty result array, which Android can deliver when a request is interrupted, counts
        // as not granted.
        if (permissions.isEmpty() || grantResults.isEmpty()) {
            return false
        }

        // permissions and grantResults are read by the same index, so permissions must be at least
        // as long as grantResults. The loop stops at the first denial.
        for (i in grantResults.indices) {
            val res = grantResults[i]
            Log.d(TAG, "permission[${permissions[i]}] " +
                "granted result: $res")

            // Check if any permission is not granted
            if (res != PackageManager.PERMISSION_GRANTED) {
                // Check if a rationale should be shown for this permission
                val shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                    activity, permissions[i],
                )
                // When shouldShowRequestPermissionRationale returns false after a denial, the
                // settings dialog is shown; it tells the user the app has no permission and takes
                // them to the app's settings page.
                if (!shouldShowRationale) {
                    // Show dialog to navigate to app settings
                    showPermissionDialog(activity, permissionInfo)
                }
                return false
            }
        }
        return true
    }

    fun requestCodeFor(permissions: Array<String>): Int {
        // This returns the first group, in table order, that contains any requested permission, or
        // -1 when none matches. For example, getAudioPermissions below API 33 includes
        // WRITE_EXTERNAL_STORAGE. The storage group (4) is scanned before the audio group (7), so
        // the result is 4. On API 33 and later the same call gives 7.
        for (entry in permissionsByRequestCode) {
            for (permission in permissions) {
                if (entry.value.contains(permission)) {
                    Log.d(TAG, "Permission: $permission -> Permission request code: ${entry.key}")
                    return entry.key
                }
            }
        }
        return -1
    }

    fun hasPermissions(
        activity: Activity,
        permissions: Array<String>,
    ): Boolean {
        // An empty array returns true. Any single permission that is not granted returns false.
        for (permission in permissions) {
            val permissionRes = PermissionChecker.checkSelfPermission(activity, permission)
            if (permissionRes != PermissionChecker.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    fun registerCallback(
        requestCode: Int,
        callback: MaclePermissionCallback,
    ) {
        callbacks[requestCode] = callback
    }

    private fun showPermissionDialog(
        activity: Activity,
        permissionName: String,
    ) {
        // permissionName is put into the localized message with String.format, so the string
        // resource is expected to hold one format placeholder.
        AlertDialog.Builder(activity)
            .setTitle(R.string.authorizationTitle)
            .setMessage(String.format(activity.getString(R.string.authorizationMessage), permissionName))
            .setPositiveButton(R.string.authorize_btn) { dialogInterface, i -> openAppSettings(activity, dialogInterface, i) }
            .setNegativeButton(R.string.cancel_btn) { dialogInterface, i -> onCancelClicked(dialogInterface, i) }
            .show()
    }

    /**
     * Works like checkPermissionGrantResult, but skips the empty-array check, so empty results
     * return true.
     */
    fun verifyGrantResults(
        activity: Activity,
        permissions: Array<String>,
        grantResults: IntArray,
        permissionInfo: String,
    ): Boolean {
        for (i in grantResults.indices) {
            val res = grantResults[i]
            Log.i(
                TAG,
                "permission[${permissions[i]}] " +
                    "granted result: $res",
            )

            // Check if any permission is not granted; background location is not required
            if (res != PackageManager.PERMISSION_GRANTED) {
                // A denied ACCESS_BACKGROUND_LOCATION is ignored, so foreground location alone is
                // enough for this check to pass.
                if (permissions[i] !=
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                ) {
                    // Check if a rationale should be shown for this permission
                    val shouldShowRationale =
                        ActivityCompat.shouldShowRequestPermissionRationale(
                            activity,
                            permissions[i],
                        )
                    if (!shouldShowRationale) {
                        // Show dialog to navigate to app settings
                        showPermissionDialog(activity, permissionInfo)
                    }
                    return false
                }
            }
        }
        return true
    }

    private fun onCancelClicked(
        dialogInterface: DialogInterface,
        @Suppress("UNUSED_PARAMETER") i: Int,
    ) {
        // Do nothing
    }

    private fun openAppSettings(
        activity: Activity,
        dialogInterface: DialogInterface,
        @Suppress("UNUSED_PARAMETER") i: Int,
    ) {
        // This opens the system details page for this package, where the user can grant the
        // permission by hand.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", activity.applicationContext.packageName, null)
        intent.setData(uri)
        activity.startActivity(intent)
    }
}
