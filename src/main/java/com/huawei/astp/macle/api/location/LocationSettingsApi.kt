/*
 * Enables location for getLocation without storing the callback. startLocation succeeds
 * immediately when the GPS provider is enabled; otherwise a dialog offers to open location
 * settings. openLocationSettings registers a stop listener and launches the system location
 * settings through the MaBaseActivity host. It then settles success or failure by re-checking the
 * GPS provider when onStop fires. Declining or cancelling the dialog fails the request
 * immediately.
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
 * @description: getLocation API that asks users in a dialog whether they want to open location settings.
 */

@MacleNativeApiName("getLocation")
class LocationSettingsApi : BaseLocationApi() {

    companion object LocationSettingsApiFactory {
        fun createInstance(): BaseLocationApi {
            return LocationSettingsApi()
        }
    }

    override fun startLocation(activity: Activity, callback: LocationCallback) {
        if (LocationUtil.isGpsProviderEnabled(activity)) {
            callback.success()
        } else {
            showEnableLocationDialog(activity, callback)
        }
    }

    private fun openLocationSettings(
        activity: Activity, callback: LocationCallback
    ) {
        // One-shot listener: on the next stop event it reports whether GPS is now enabled, then
        // unregisters itself.
        val stopListener = object : ListenerCallback {
            override fun onStop() {
                if (LocationUtil.isGpsProviderEnabled(activity)) {
                    callback.success()
                } else {
                    callback.fail()
                }
                ListenerRegistry.removeStopListener(this)
            }
        }
        // Registered before the launch, so it is already in place when the settings screen opens.
        ListenerRegistry.addStopListener(stopListener)
        try {
            // Requires a MaBaseActivity host, whose locationSetting launcher opens the settings
            // screen.
            val mActivity = activity as MaBaseActivity
            val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            mActivity.locationSetting.launch(intent)
            // A successful launch returns here and leaves the outcome to the stop listener.
            return
        } catch (e: ActivityNotFoundException) {
            Log.e(tag, "error: Settings.ACTION_LOCATION_SOURCE_SETTINGS ActivityNotFoundException")
        } catch (e: SecurityException) {
            Log.e(tag, "error: Settings.ACTION_LOCATION_SOURCE_SETTINGS SecurityException")
        }
        // The launch threw, so the listener is dropped to keep a later stop event from answering
        // this request, and the request fails now.
        ListenerRegistry.removeStopListener(stopListener)
        callback.fail()
    }


    private fun showEnableLocationDialog(
        activity: Activity, callback: LocationCallback
    ) {
        val dialog =
            AlertDialog.Builder(activity).apply {
                setMessage(R.string.macle_open_location_info_explain)
                setPositiveButton(R.string.macle_to_open_location_service) { _, _ ->
                    openLocationSettings(activity, callback)
                }
                setNegativeButton(R.string.cancel_btn) { _, _ ->
                    callback.fail()
                }
                // Dismissing the dialog without pressing a button also fails, so that path still
                // answers the callback.
                setOnCancelListener {
                    callback.fail()
                }
            }.create()
        dialog.show()
    }
}
