/*
 * Implements the getLocation native API as a chain of asynchronous checks, each of which either
 * fails the JS callback or moves on. The chain runs scope.location authorisation through MacleSdk,
 * then the Android location permissions (requested through the environment's event handler when
 * missing), then the subclass's startLocation, and finally fetchLocation. fetchLocation either
 * reuses data held by the engine's preload manager or starts a fresh request through LocationUtil.
 * Subclasses supply only startLocation, which decides how the location service gets enabled.
 */
package com.huawei.astp.macle.api.location

import android.app.Activity
import android.location.Location
import android.util.Log
import com.huawei.astp.macle.R
import com.huawei.astp.macle.manager.ActivityAppRegistry
import com.huawei.astp.macle.sdk.MacleCallback
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleNativeApi
import com.huawei.astp.macle.sdk.MacleNativeApiContext
import com.huawei.astp.macle.sdk.MacleSdk
import com.huawei.astp.macle.util.PermissionUtil
import com.huawei.astp.macle.util.location.LocationListener2
import com.huawei.astp.macle.util.location.LocationUtil
import org.json.JSONObject

/**
 * @description: Base of the getLocation native API; subclasses decide how the location service is enabled.
 */

abstract class BaseLocationApi : MacleNativeApi {
    /**
     * Log tag, shared with the subclasses.
     */
    var tag: String = "[API:getLocation]"

    override fun simpleInvoke(
        context: MacleNativeApiContext, params: JSONObject, callback: MacleJsCallback
    ) {
        // First step: scope authorisation against the host activity; a failure ends the call with
        // an errMsg.
        MacleSdk.checkPermissionAuth(
            context.getMacleGui().getHostActivity(),
            "scope.location",
            object : MacleCallback<JSONObject> {
                override fun onFail(param: JSONObject) {
                    Log.e(tag, "getLocation permission auth fail")
                    callback.fail(JSONObject().put("errMsg", "getLocation permission auth fail"))
                }

                override fun onSuccess(param: JSONObject) {
                    val activity = context.getMacleGui().getHostActivity()
                    // When all required permissions are already held, location is requested at
                    // once; otherwise the user is prompted and the grant results are checked
                    // before continuing.
                    val permissions = LocationUtil.getRequiredPermissions()
                    // check location's android permission
                    if (PermissionUtil.hasPermissions(activity, permissions)) {
                        requestLocation(activity, params, callback)
                    } else {
                        // The grant lambda runs later; the flow continues only if
                        // verifyGrantResults accepts the results, and any other outcome fails with
                        // getLocationPermission fail.
                        context.getEnv().getEventHandler().requestPermission(
                            activity,
                            permissions
                        ) { resultPermissions: Array<String>, grantResults: IntArray ->
                            if (PermissionUtil.verifyGrantResults(
                                    activity,
                                    resultPermissions,
                                    grantResults,
                                    activity.getString(R.string.locationPermission)
                                )
                            ) {
                                requestLocation(activity, params, callback)
                            } else {
                                Log.e(tag, "getLocationPermission fail")
                                callback.fail(JSONObject().put("errMsg", "getLocationPermission fail"))
                            }
                        }
                    }
                }
            })
    }

    /**
     * Bridges startLocation's LocationCallback to the JS callback: success() proceeds to
     * fetchLocation, and fail() reports that the location setting failed.
     */
    private fun requestLocation(
        activity: Activity, params: JSONObject, callback: MacleJsCallback
    ) {
        startLocation(activity, object : LocationCallback {
            override fun success() {
                fetchLocation(activity, params, callback)
            }

            override fun fail() {
                callback.fail(JSONObject().put("errMsg", "getLocation fail, location setting fail"))
            }
        })
    }

    /**
     * Subclasses report through callback whether location can be used; success() leads on to
     * fetchLocation, and fail() ends the JS call with an errMsg.
     */
    abstract fun startLocation(activity: Activity, callback: LocationCallback);

    private fun fetchLocation(
        activity: Activity, params: JSONObject, callback: MacleJsCallback
    ) {
        // A missing app or engine skips the prefetch path.
        val activityName: String = activity.javaClass.name
        val app = ActivityAppRegistry.getApp(activityName)
        val engine = app?.engine
        // The prefetch path needs useFetchData to be true; optBoolean treats an absent or
        // non-boolean value as false.
        if (params.optBoolean("useFetchData") && engine != null) {
            // While the preload manager is still locating, the JS callback is handed over to it
            // and no new request is started here.
            if (engine.preloadManager.locating) {
                engine.preloadManager.registerLocationCallback(callback)
                return
            } else {
                val fetchedData = engine.preloadManager.lastLocation
                // An empty lastLocation means nothing was prefetched, so the code falls through to
                // a fresh request. Otherwise the object is tagged locationOrigin=prefetch in place
                // and returned.
                if (fetchedData.length() != 0) {
                    fetchedData.put("locationOrigin", "prefetch")
                    callback.success(fetchedData)
                    return
                }
            }
        }

        Log.i(tag, "input: $params");
        try {
            // type defaults to wgs84; any other string passes false as the second argument to
            // LocationUtil.startLocation.
            var type = "wgs84"
            if (params.has("type")) {
                type = params.getString("type")
            }
            if (params.has("altitude")) {
                params.getString("altitude")
            }

            var isHighAccuracy = false

            if (params.has("isHighAccuracy")) {
                isHighAccuracy = params.getBoolean("isHighAccuracy")
            }

            var highAccuracyExpireTime: Long = 3000
            if (params.has("highAccuracyExpireTime")) {
                highAccuracyExpireTime = params.getLong("highAccuracyExpireTime")
            }
            // The expire time is raised to at least 3000: a request of 1000 becomes 3000, while
            // 5000 is kept.
            if (highAccuracyExpireTime < 3000) {
                highAccuracyExpireTime = 3000
            }

            LocationUtil.startLocation(
                activity,
                type == "wgs84",
                isHighAccuracy,
                highAccuracyExpireTime,
                object : LocationListener2 {
                    // Fresh results are tagged locationOrigin=location, which tells them apart
                    // from prefetch results.
                    override fun onSuccess(location: Location) {
                        val locationJson = LocationUtil.locationToJson(location)
                        Log.i(tag, "success, output: $locationJson");
                        // Both outcomes post the end location state before the JS callback is
                        // answered.
                        LocationUtil.postStateToMainThread("end location")
                        locationJson.put("locationOrigin", "location");
                        callback.success(locationJson)
                    }

                    override fun onFail() {
                        Log.e(tag, "fail")
                        LocationUtil.postStateToMainThread("end location")
                        callback.fail()
                    }
                })
        } catch (e: Exception) {
            // The getString, getBoolean and getLong calls throw on unconvertible values (for
            // example isHighAccuracy given as "yes"); such errors end here as a plain fail() with
            // no message.
            Log.e(tag, "fail")
            callback.fail()
        }
    }

}
