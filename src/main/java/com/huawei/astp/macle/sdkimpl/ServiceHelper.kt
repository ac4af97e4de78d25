/*
 * Connects this process to WorkService and keeps the binder proxy to it. bindWorkService starts an
 * asynchronous bind, and onServiceConnected later stores the IMessageSender proxy in sender. It
 * then registers a local IMessageReceiver so the service can call back with activity-destroy
 * events and callback results. The death recipient clears sender when the service's binder dies.
 * unbindWorkService unregisters the receiver only while that binder is still alive.
 */
package com.huawei.astp.macle.sdkimpl

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.RemoteException
import android.text.TextUtils
import android.util.Log
import com.huawei.astp.macle.IMessageReceiver
import com.huawei.astp.macle.IMessageSender
import com.huawei.astp.macle.manager.ActivityPool
import com.huawei.astp.macle.model.CallbackInfo
import com.huawei.astp.macle.service.WorkService
import com.huawei.astp.macle.ui.MaBaseActivity

internal object ServiceHelper {
    private const val TAG = "ServiceHelper"
    /**
     * Null until the connection callback has run, and null again after binder death; Java callers
     * read it through sender().
     */
    @get:JvmName("sender")
    var sender: IMessageSender? = null

    fun getSender(): IMessageSender? = sender

    /**
     * Binder stub that the service calls into; finishActivity and updatePermissions deliberately
     * do nothing on this side.
     */
    private val receiver: IMessageReceiver = object : IMessageReceiver.Stub() {
        override fun onActivityDestroy(activityClassName: String) {
            Log.d(TAG, "onMessageReceived: $activityClassName")
            ActivityPool.releaseActivity(activityClassName)
        }

        override fun finishActivity(activityClassName: String) {
        }

        override fun callBackResult(callbackKey: String, callbackInfo: CallbackInfo, isSubscribe: Boolean) {
            // Results are routed to whichever SDK instance is current when the call arrives.
            SdkInstanceHolder.getCurrentInstance().callBackResult(callbackKey, callbackInfo, isSubscribe)
        }

        override fun updatePermissions(permission: String, permissionState: String) {
        }
    }

    var deathRecipient: IBinder.DeathRecipient = object : IBinder.DeathRecipient {
        override fun binderDied() {
            Log.d(TAG, "binderDied")
            // Unlinking before clearing means a later connection can link the recipient afresh on
            // its new binder.
            sender?.asBinder()?.unlinkToDeath(this, 0)
            sender = null
        }
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            Log.d(TAG, "onServiceConnected: begin")
            // Connections whose class name is not WorkService are ignored and leave sender
            // unchanged.
            if (!TextUtils.equals(name?.className, WorkService::class.java.name)) {
                Log.e(TAG, "component name error")
                return
            }
            try {
                sender = IMessageSender.Stub.asInterface(service)
                // The recipient is linked before the receiver is registered; if either remote call
                // throws, sender stays assigned.
                sender?.asBinder()?.linkToDeath(deathRecipient, 0)
                sender?.registerReceiver(receiver)
            } catch (e: RemoteException) {
                Log.e(TAG, "onServiceConnected: Error: " + e.message)
            }
            Log.d(TAG, "onServiceConnected: end")
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // Only logs; clearing sender is left to the death recipient.
            Log.d(TAG, "onServiceDisconnected")
        }
    }

    fun bindWorkService(context: Context) {
        if (context is MaBaseActivity) {
            return
        }
        val intent = Intent(context, WorkService::class.java)
        Log.d(TAG, "bindWorkService: begin bindService")
        // The call returns before onServiceConnected runs, so sender is still null right after
        // binding.
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        Log.d(TAG, "bindWorkService: end bindService")
    }

    fun unbindWorkService(context: Context) {
        // Skips the remote unregister call when the service's binder is already dead.
        if (sender?.asBinder()?.isBinderAlive == true) {
            try {
                sender?.unregisterReceiver(receiver)
            } catch (e: RemoteException) {
                Log.e(TAG, "unBind: Error: " + e.message)
            }
        }
        Log.d(TAG, "onDestroy: begin unbindService")
        // Android throws IllegalArgumentException if this connection was never bound through the
        // same context.
        context.unbindService(connection)
        Log.d(TAG, "onDestroy: end unbindService")
    }
}
