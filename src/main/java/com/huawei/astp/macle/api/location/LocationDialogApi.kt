/*
 * Implements startLocation for getLocation. When the GPS provider is enabled it succeeds at once;
 * otherwise it shows a dialog offering to open the system location settings. Choosing that option
 * registers a stop listener with ListenerRegistry and launches the settings screen through the
 * host MaBaseActivity's locationSetting launcher. When onStop fires, the GPS provider is checked
 * again to decide between success and fail. Declining or cancelling the dialog fails at once, and
 * the latest LocationCallback is also kept in a field.
 */
package com.huawei.astp.macle.api.location

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.provider.Settings
import android.util.Log
import androidx.appcompat.app.AlertDialog
import com.huawei.astp.macle.R
import com.huawei.astp.macle.listener.ListenerCallback
import com.huawei.astp.macle.listener.ListenerRegistry
import com.huawei.astp.macle.sdk.MacleNativeApiName
import com.huawei.astp.macle.ui.MaBaseActivity
import com.huawei.astp.macle.util.location.LocationUtil

/**
 * @description: getLocation API that asks users in a dialog whether they want to open location settings,
 * keeping the last location callback.
 */

@MacleNativeApiName("getLocation")
class LocationDialogApi : BaseLocationApi() {

    /**
     * Factory returning a new instance typed as the base API.
     */
    companion object LocationDialogApiFactory {
        fun createInstance(): BaseLocationApi {
            return LocationDialogApi()
        }
    }

    /**
     * Holds the LocationCallback from the latest startLocation call; each call replaces it.
     */
    var callback: LocationCallback? = null

    override fun startLocation(activity: Activity, callback: LocationCallback) {
        this.callback = callback
        if (LocationUtil.isGpsProviderEnabled(activity)) {
            callback.success()
        } else {
            showEnableLocationDialog(activity, callback)
        }
    }

    private fun showEnableLocationDialog(
        activity: Activity, callback: LocationCallback
    ) {
        val dialog =
            AlertDialog.Builder(activity).apply {
                setMessage(R.string.macle_open_location_info_explain)
                setPositiveButton(R.string.macle_to_open_location_service) { _, _ ->
                    val stopListener = object : ListenerCallback {
                        override fun onStop() {
                            // Re-checks the provider when the stop event arrives, so coming back
                            // from settings with GPS still off fails the request.
                            if (LocationUtil.isGpsProviderEnabled(activity)) {
                                callback.success()
                            } else {
                                callback.fail()
                            }
                            // Removes itself so a later stop event cannot settle this callback a
                            // second time.
                            ListenerRegistry.removeStopListener(this)
                        }
                    }
                    ListenerRegistry.addStopListener(stopListener)
                    try {
                        // Requires a MaBaseActivity host to reach its locationSetting launcher.
                        val mActivity = activity as MaBaseActivity
                        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                        mActivity.locationSetting.launch(intent)
                        // After a successful launch, the registered listener is left in place to
                        // report the outcome.
                        return@setPositiveButton
                    } catch (e: ActivityNotFoundException) {
                        Log.e(
                            tag,
                            "error: Settings.ACTION_LOCATION_SOURCE_SETTINGS ActivityNotFoundException"
                        )
                    } catch (e: SecurityException) {
                        Log.e(
                            tag,
                            "error: Settings.ACTION_LOCATION_SOURCE_SETTINGS SecurityException"
                        )
                    }
                    // Reached only after one of the caught launch exceptions: the listener is
                    // unregistered and the request fails immediately.
                    ListenerRegistry.removeStopListener(stopListener)
                    callback.fail()
                }
                setNegativeButton(R.string.cancel_btn) { _, _ ->
                    callback.fail()
                }
                // Cancelling the dialog (for example with back) fails the request, just as the
                // negative button does.
                setOnCancelListener {
                    callback.fail()
                }
            }.create()
        dialog.show()
    }
}
