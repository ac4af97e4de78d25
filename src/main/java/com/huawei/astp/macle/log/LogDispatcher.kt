package com.huawei.astp.macle.log

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * One queue of log work: tasks run one at a time, in the order given, on the queue's own thread.
 * There are two: the log queue (caching and merging entries) and the upload queue (sending them).
 */
class LogDispatcher private constructor(name: String) {
    private val executor: ExecutorService =
        Executors.newSingleThreadExecutor { Thread(it, name).apply { isDaemon = true } }

    fun submit(task: Runnable) {
        executor.execute(task)
    }

    fun addTask(task: Runnable) = submit(task)

    object LogManager {
        private val logQueue = LogDispatcher("MacleLogQueue")
        private val uploadQueue = LogDispatcher("MacleUploadQueue")

        @JvmStatic
        fun getInstance(): LogDispatcher = logQueue

        @JvmStatic
        fun getLogExecutor(): LogDispatcher = logQueue

        @JvmStatic
        fun getUploadExecutor(): LogDispatcher = uploadQueue
    }

    companion object {
        @JvmStatic
        fun getDispatcher(): LogDispatcher = LogManager.getLogExecutor()

        @JvmStatic
        fun getUploader(): LogDispatcher = LogManager.getUploadExecutor()
    }
}

typealias LogManager = LogDispatcher.LogManager
