/*
 * Runs a task on the main thread, synchronously if already on it and otherwise by posting to a
 * handler bound to the main looper; null tasks are ignored.
 */
package com.huawei.astp.macle.util

import android.os.Handler
import android.os.Looper

internal object MainThreadUtil {

    private val mainHandler = Handler(Looper.getMainLooper())

    fun isMainThread() = Looper.getMainLooper() == Looper.myLooper()

    fun runOnMainThread(runnable: Runnable?) {
        if (runnable == null) return

        if (isMainThread()) {
            runnable.run()
        } else {
            mainHandler.post(runnable)
        }
    }

    fun runAtFrontOfMainQueue(runnable: Runnable?) {
        if (runnable == null) return

        if (isMainThread()) {
            runnable.run()
        } else {
            // Jumps ahead of messages already queued, unlike runOnMainThread, which appends to the
            // end.
            mainHandler.postAtFrontOfQueue(runnable)
        }
    }
}
