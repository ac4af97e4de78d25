/*
 * Provides one process-wide background HandlerThread whose Looper callers can use to run callbacks
 * off the main thread. orCreate builds it lazily with double-checked locking on LOCK, and the
 * volatile instance makes the fully built object visible to other threads.
 */
package com.huawei.astp.macle.download

import android.os.HandlerThread
import android.os.Looper

/**
 * 异步任务回调线程
 */
class LooperHolder private constructor() {
    private val handlerThread = HandlerThread(THREAD_NAME)

    init {
        // The thread is started in the constructor, so looper returns a live Looper once orCreate
        // has returned.
        handlerThread.start()
    }

    val looper: Looper
        get() = handlerThread.looper

    companion object {
        const val THREAD_NAME: String = "otoHandlerThread"

        @Volatile
        private var instance: LooperHolder? = null
        val LOCK: Any = ByteArray(0)

        val orCreate: LooperHolder?
            get() {
                if (null == instance) {
                    synchronized(LOCK) {
                        if (null == instance) {
                            instance = LooperHolder()
                        }
                    }
                }
                return instance
            }
    }
}
