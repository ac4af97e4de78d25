/*
 * Gets one device location fix and reports it to a LocationListener2 callback, while announcing
 * the state to observers on the main thread. startLocation must run first: it stores the callback,
 * clears lastLocation, has getLocation register the shared listener on one or more providers, and
 * schedules a 5000 ms timeout. A live update or the timeout, whichever comes first, reports the
 * outcome and unregisters the listener. The callback, lastLocation, locationManager and timeout
 * task are single shared fields, so a new request overwrites the previous one's state.
 */
package com.huawei.astp.macle.util.location

import android.Manifest
import android.app.Activity
import android.content.Context
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import androidx.core.content.PermissionChecker
import com.huawei.astp.macle.util.RomUtils
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.Observable
import java.util.Observer

object LocationUtil : Observable() {
    var TAG = "[LocationUtil]"
    /**
     * Overridden only to log; java.util.Observable skips an observer already in the list and
     * throws on null.
     */
    override fun addObserver(observer: Observer?) {
        super.addObserver(observer)
        Log.d("addObserver:", "create a new observer")
    }

    override fun deleteObserver(observer: Observer?) {
        super.deleteObserver(observer)
        Log.d("deleteObserver", "delete a observer")
    }

    /**
     * The update interval in ms for the GNSS and network requests, and the default
     * highAccuracyExpireTime; a minDistance of 0F means distance never suppresses updates.
     */
    val minTimeMillis: Long = 5000
    val minDistance = 0F
    lateinit var locationManager: LocationManager
    /**
     * Written only by the request methods from getLastKnownLocation; live updates do not store
     * into it, so the timeout reports this cached fix.
     */
    var lastLocation: Location? = null
    /**
     * One listener instance is used for every provider, so a single removeUpdates with it stops
     * updates from all of them.
     */
    private val locationListener: LocationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            android.util.Log.d(TAG, "onLocationChanged: $location")
            // Remove the timeout task.
            handler.removeCallbacks(timeoutRunnable)
            // resultCallback must already be set by startLocation; because the timeout was just
            // cancelled, the caller does not also get the timeout's result.
            resultCallback.onSuccess(location)
            // Stop receiving updates once a position is obtained.
            locationManager.removeUpdates(this)
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
            android.util.Log.d(TAG, "onStatusChanged: $provider, $status")
        }

        override fun onProviderEnabled(provider: String) {
            android.util.Log.d(TAG, "onProviderEnabled: $provider")
        }

        override fun onProviderDisabled(provider: String) {
            android.util.Log.d(TAG, "onProviderDisabled: $provider")
        }
    }
    fun getRequiredPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        } else {
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        }

    /**
     * Registers on GPS only when fine location is granted and GPS is on; true means a cached GPS
     * fix already exists, while false can still be followed by live updates.
     */
    fun requestGnssLocation(activity: Activity): Boolean? {
        var result = false
        android.util.Log.d(TAG, "getGNSSLocation begin")
        if (PermissionChecker.checkSelfPermission(
                activity, Manifest.permission.ACCESS_FINE_LOCATION
            ) == PermissionChecker.PERMISSION_GRANTED
        ) {
            locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    minTimeMillis,
                    minDistance,
                    locationListener
                )
                lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                result = lastLocation != null
            } else {
                android.util.Log.e(TAG, "getGNSSLocation GPS_PROVIDER not enable")
            }
        } else {
            android.util.Log.e(TAG, "getGNSSLocation has no permission")
        }
        return result
    }

    /**
     * No permission check here; a SecurityException from these calls is caught in getLocation and
     * becomes false.
     */
    fun requestNetworkLocation(activity: Activity): Boolean? {
        var result = false
        android.util.Log.d(TAG, "getNetworkLocation begin")
        locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Registers on each provider in turn and stops at the first with a cached fix; e.g. with
        // [passive, gps, network] and only gps cached, passive and gps stay registered and true is
        // returned.
        for (providerName in locationManager.allProviders) {
            locationManager.requestLocationUpdates(
                providerName,
                minTimeMillis,
                minDistance,
                locationListener
            )
            lastLocation = locationManager.getLastKnownLocation(providerName)
            if (lastLocation != null) {
                android.util.Log.d(TAG, "getNetworkLocation lastKnownLocation in all providers: $lastLocation")
                return true
            }
        }
        // Reached only when no provider had a cached fix; the result then reflects the network
        // provider's cache alone.
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER,
                minTimeMillis,
                minDistance,
                locationListener
            )
            lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            result = lastLocation != null
        }
        return result
    }

    /**
     * determine the GPS status whether open.
     */
    fun isGpsProviderEnabled(activity: Activity): Boolean {
        val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Uses a local LocationManager and leaves the shared field untouched.
        var gpsStatus = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        if (!gpsStatus && RomUtils.isHonorDevice()) {
            // for honor phone, check network provider status
            gpsStatus = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            android.util.Log.i(TAG, "Honor NETWORK_PROVIDER statue is open : $gpsStatus")
        }
        android.util.Log.i(TAG, "GPS_PROVIDER statue is open : $gpsStatus")
        return gpsStatus
    }

    /**
     * Uses the enabled provider that best matches fine accuracy, with highAccuracyExpireTime as
     * the update interval in ms; true only for a cached fix on that provider.
     */
    fun requestHighAccuracyLocation(activity: Activity, highAccuracyExpireTime: Long):Boolean? {
        var result = false
        android.util.Log.d(TAG, "getHighAccuracyLocation begin")
        if (PermissionChecker.checkSelfPermission(
                activity, Manifest.permission.ACCESS_FINE_LOCATION
            ) == PermissionChecker.PERMISSION_GRANTED
        ) {
            // 1.Get LocationManager instance.
            locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager

            // 2.Specify location provider criteria.
            val criteria = Criteria().apply {
                accuracy = Criteria.ACCURACY_FINE
            }

            // 3.Obtains the enabled location provider which best matches the criteria.
            val provider = locationManager.getBestProvider(criteria, true)

            // getBestProvider with enabledOnly true returns null when nothing is enabled, and the
            // passive provider only relays fixes requested by others; false makes getLocation fall
            // through to the network request.
            if (provider == null || TextUtils.equals(provider, LocationManager.PASSIVE_PROVIDER)) {
                android.util.Log.e(TAG, "getHighAccuracyLocation no Best Provider")
                return false
            }

            // 4. Requests location updates on the best provider.
            // Set the minimum time interval between location updates, in milliseconds.
            val minTime = highAccuracyExpireTime
            // Set the minimum distance interval for location updates, in meters.
            val minDistance = minDistance
            locationManager.requestLocationUpdates(
                provider, minTime, minDistance,
                locationListener
            )
            lastLocation = locationManager.getLastKnownLocation(provider)
            result = lastLocation != null
        } else {
            android.util.Log.e(TAG, "getHighAccuracyLocation has no permission")
        }
        return result
    }

    /**
     * Returns at the first true: GNSS when isGNSS or isHighAccuracy, then the best provider when
     * isHighAccuracy, then the network. E.g. isGNSS=true, isHighAccuracy=false and no cached GPS
     * fix leads straight to the network request. Any exception yields false.
     */
    fun getLocation(
        activity: Activity,
        isGNSS: Boolean = true,
        isHighAccuracy: Boolean = true,
        highAccuracyExpireTime: Long = minTimeMillis,
    ): Boolean? {
        try {
            android.util.Log.d(
                TAG,
                "getLocation: isGNSS = $isGNSS, isHighAccuracy = $isHighAccuracy, highAccuracyExpireTime = $highAccuracyExpireTime,"
            )
            //if get device's real coordinates
            if (isGNSS || isHighAccuracy) {
                if (requestGnssLocation(activity) == true) {
                    return true
                }
            }

            if (isHighAccuracy){
                if(requestHighAccuracyLocation( activity, highAccuracyExpireTime) == true){
                    return true;
                }
            }
            return requestNetworkLocation(activity)
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Get Location Failed.")
        }
        return false
    }

    /**
     * Read by both the listener and the timeout task, so startLocation must assign it before any
     * update can arrive.
     */
    private lateinit var resultCallback: LocationListener2
    fun startLocation(
        activity: Activity,
        isGNSS: Boolean = true,
        isHighAccuracy: Boolean = true,
        highAccuracyExpireTime: Long = minTimeMillis,
        resultCallback: LocationListener2,
    ) {
        // 向侧边栏发送定位状态开始的通知
        postStateToMainThread("start location")
        this.resultCallback = resultCallback
        // Cleared so that this call's timeout cannot report a fix left over from an earlier call.
        lastLocation = null
        val result = getLocation(activity, isGNSS, isHighAccuracy, highAccuracyExpireTime)
        // Only an explicit false triggers one more identical attempt; its result goes unused
        // because the timeout decides the outcome.
        if (result == false) {
            getLocation(activity, isGNSS, isHighAccuracy, highAccuracyExpireTime)
        }
        // Runs once after a fixed 5000 ms, independent of highAccuracyExpireTime, unless a live
        // update cancels it first; it reports lastLocation or onFail, then unregisters the
        // listener.
        timeoutRunnable = Runnable {
            // Find position and stop.
            if (lastLocation != null) {
                // Find position and stop.
                resultCallback.onSuccess(lastLocation!!)
                android.util.Log.d(TAG, "onLocationChanged: $lastLocation")
            } else {
                resultCallback.onFail()
                android.util.Log.d("LocationUtil:", "locate timed out")
            }
            locationManager.removeUpdates(locationListener)
        }
        handler.postDelayed(timeoutRunnable, 5000)
    }

    /**
     * A no-argument Handler binds to the looper of the thread that first initializes LocationUtil,
     * so the timeout runs on that thread.
     */
    private var handler = Handler()
    private lateinit var timeoutRunnable: Runnable
    /**
     * Coordinates and altitude become strings with six decimals in Locale.US, e.g. latitude
     * 31.2304567 becomes "31.230457"; speed and accuracy stay numeric, verticalAccuracy is always
     * 0, and the time is when this runs.
     */
    fun locationToJson(location: Location): JSONObject {
        val locationJson = JSONObject()
        locationJson.put(
            "latitude",
            String.format(Locale.US, "%.6f", location.latitude)
        ) // change the precision of latitude
        locationJson.put(
            "longitude",
            String.format(Locale.US, "%.6f", location.longitude)
        ) // change the precision of longitude
        locationJson.put("speed", location.speed)
        locationJson.put("accuracy", location.accuracy)
        locationJson.put(
            "altitude",
            String.format(Locale.US, "%.6f", location.altitude)
        ) // change the precision of altitude
        locationJson.put("verticalAccuracy", 0)
        locationJson.put("horizontalAccuracy", location.accuracy)
        val endTime = System.currentTimeMillis()
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        locationJson.put("locationEndTime", format.format(endTime))
        return locationJson
    }

    /**
     * Posting to the main looper runs observers on the UI thread; setChanged is needed because
     * notifyObservers does nothing unless the changed flag is set.
     */
    fun postStateToMainThread(info: String) {
        val handler = Handler(Looper.getMainLooper())
        handler.post(Runnable {
            setChanged()
            notifyObservers(info)
        })
    }
}
