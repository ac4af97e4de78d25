/*
 * On each broadcast it receives, the receiver samples the current network type and connection
 * state and logs them. It queries the activity given to its constructor, not the broadcast context
 * or intent. It then dispatches a NetworkStatusChangeEvent to the app registered under that
 * activity's class name.
 */
package com.huawei.astp.macle.api.listener

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.huawei.astp.macle.event.NetworkStatusChangeEvent
import com.huawei.astp.macle.manager.ActivityAppRegistry
import com.huawei.astp.macle.util.NetworkUtils

/**
 * @description: The network status receiver.
 */

class NetworkChangeReceiver(val activity: Activity) : BroadcastReceiver() {
    private val tag = "[NetworkChangeReceiver]"
    override fun onReceive(context: Context, intent: Intent) {
        // The intent is never read and the status is queried afresh, so any broadcast delivered
        // here produces an event with current values.
        val networkType = NetworkUtils.getNetworkType(activity)
        val isConnected = NetworkUtils.isConnected(activity)
        Log.d(tag, "networkType: $networkType")
        Log.d(tag, "isConnected: $isConnected")
        val activityName = activity.javaClass.name;
        // No event is sent when no app is registered for the activity class.
        ActivityAppRegistry.getApp(activityName)?.dispatchToEngine(
            activity,
            NetworkStatusChangeEvent(
                isConnected = isConnected, networkType = networkType
            )
        )

    }
}
