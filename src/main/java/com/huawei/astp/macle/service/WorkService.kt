/*
 * Bound Android service that exposes an IMessageSender binder and relays each call it receives to
 * every registered IMessageReceiver. Clients add and remove receivers through registerReceiver and
 * unregisterReceiver. callBackResult, destroyActivity, finishActivity and updatePermissions all
 * run the same broadcast: lock listeners, begin a broadcast, call each receiver in turn, then
 * finish the broadcast in a finally block.
 */
package com.huawei.astp.macle.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.Process
import android.os.RemoteCallbackList
import android.os.RemoteException
import android.util.Log
import com.huawei.astp.macle.IMessageReceiver
import com.huawei.astp.macle.IMessageSender
import com.huawei.astp.macle.model.CallbackInfo
import java.util.concurrent.atomic.AtomicBoolean

class WorkService : Service() {
    private val tag = "[WorkService]"
    private val destroyed = AtomicBoolean(false)
    /**
     * Receivers are tracked by their binder; RemoteCallbackList drops an entry when its process
     * dies, and registering the same receiver again adds no second entry.
     */
    private val listeners = RemoteCallbackList<IMessageReceiver>()

    // 接口实现
    var binder: IBinder = object : IMessageSender.Stub() {
        override fun callBackResult(
            callbackKey: String?,
            info: CallbackInfo?,
            flag: Boolean
        ) {
            Log.d(tag, "[callBackToMiniProgram]: callbackKey: $callbackKey")
            // The lock is needed because RemoteCallbackList allows only one beginBroadcast at a
            // time; without it, two binder threads broadcasting at once would make the second call
            // throw.
            synchronized(listeners) { listeners.apply {
                try {
                    // beginBroadcast snapshots the receivers registered right now; with zero of
                    // them the loop does nothing, but finishBroadcast still runs.
                    val listenerCount = beginBroadcast()
                    Log.d(tag, "listenerCount == $listenerCount")
                    for (i in 0 until listenerCount) {
                        val receiver: IMessageReceiver = getBroadcastItem(i)
                        // Caught per receiver, so one dead or failing client does not stop
                        // delivery to the rest.
                        try {
                            receiver.callBackResult(callbackKey, info, flag)
                        } catch (e: RemoteException) {
                            Log.e(tag, "onDestroy: Error: ${e.message}")
                        }
                    }
                } finally {
                    // Every beginBroadcast must be paired with finishBroadcast, even if the loop
                    // throws, or the next broadcast fails.
                    finishBroadcast()
                }
            } }
        }

        override fun destroyActivity(activityClassName: String?) {
            Log.d(tag, "[sendMessage]: activityClassName: $activityClassName")
            synchronized(listeners) { listeners.apply {
                try {
                    val listenerCount = beginBroadcast()
                    Log.d(tag, "listenerCount == $listenerCount")
                    for (i in 0 until listenerCount) {
                        val receiver: IMessageReceiver = getBroadcastItem(i)
                        try {
                            receiver.onActivityDestroy(activityClassName)
                        } catch (e: RemoteException) {
                            Log.e(tag, "onActivityDestroy: Error: ${e.message}")
                        }
                    }
                } finally {
                    finishBroadcast()
                }
            } }
        }

        override fun finishActivity(activityClassName: String?) {
            Log.d(tag, "[closeMiniApp]: activityClassName: $activityClassName")
            synchronized(listeners) { listeners.apply {
                try {
                    val listenerCount = beginBroadcast()
                    Log.d(tag, "listenerCount == $listenerCount")
                    for (i in 0 until listenerCount) {
                        val receiver: IMessageReceiver = getBroadcastItem(i)
                        try {
                            receiver.finishActivity(activityClassName)
                        } catch (e: RemoteException) {
                            Log.e(tag, "onDestroy: Error: ${e.message}")
                        }
                    }
                } finally {
                    finishBroadcast()
                }
            } }
        }

        // RemoteCallbackList guards register and unregister itself, so they skip the listeners
        // lock; a receiver added during a broadcast is reached from the next broadcast on.
        override fun unregisterReceiver(receiver: IMessageReceiver?) {
            Log.d(tag, "[unregisterReceiveListener]")
            listeners.unregister(receiver)
        }

        override fun registerReceiver(receiver: IMessageReceiver?) {
            Log.d(tag, "[registerReceiveListener]")
            listeners.register(receiver)
        }

        // Same fan-out as callBackResult, passing the activity class name and the permissions
        // string unchanged to each receiver.
        override fun updatePermissions(activityClassName: String?, permissions: String?) {
            Log.d(tag, "[updatePermissions]: activityClassName: $activityClassName")
            synchronized(listeners) { listeners.apply {
                try {
                    val listenerCount = beginBroadcast()
                    Log.d(tag, "listenerCount == $listenerCount")
                    for (i in 0 until listenerCount) {
                        val receiver: IMessageReceiver = getBroadcastItem(i)
                        try {
                            receiver.updatePermissions(activityClassName, permissions)
                        } catch (e: RemoteException) {
                            Log.e(tag, "onDestroy: Error: ${e.message}")
                        }
                    }
                } finally {
                    finishBroadcast()
                }
            } }
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        Log.d(tag, "onBind: $binder")
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(tag, "WorkService.pid = ${Process.myPid()}")
    }

    override fun onDestroy() {
        destroyed.set(true)
    }

    /**
     * Returns the base Service result unchanged, so start requests get the framework's default
     * restart behaviour.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return super.onStartCommand(intent, flags, startId)
    }
}
