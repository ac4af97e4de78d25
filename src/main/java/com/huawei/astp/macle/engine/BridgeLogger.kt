package com.huawei.astp.macle.engine

import android.util.Log

/**
 * Log of the messages that cross the JS bridges (logic layer, view layer, native). Each entry goes
 * to logcat at once and the latest are kept until reset or flush.
 */
object BridgeLogger {
    private const val TAG = "BridgeLogger"
    private const val MAX_KEPT = 500

    enum class BridgeDirection {
        EMPTY, LOGIC_TO_NATIVE, LOGIC_TO_VIEW, NATIVE_TO_LOGIC, NATIVE_TO_VIEW,
        VIEW_INVOKE_NATIVE, VIEW_TO_LOGIC, VIEW_TO_NATIVE, XM_NATIVE_SCHEMA
    }

    enum class Channel {
        EMPTY, LOGIC_INVOKE_NATIVE, LOGIC_TO_NATIVE, NATIVE_TO_LOGIC, VIEW_INVOKE_NATIVE,
        VIEW_TO_NATIVE, XM_NATIVE_SCHEMA
    }

    /** Uncaught JavaScript errors of the pages. */
    object errorReporter {
        fun report(message: String) = add(Log.ERROR, "JS_ERROR", "", message)
    }

    private val entries = ArrayList<String>()

    /** The entries kept since the last reset or flush, oldest first. */
    val keptEntries: List<String>
        get() = synchronized(entries) { entries.toList() }

    fun log(direction: BridgeDirection, name: String, message: String) =
        add(Log.INFO, direction.name, name, message)

    fun logMessage(direction: BridgeDirection, name: String, message: String) =
        add(Log.INFO, direction.name, name, message)

    fun logSuccess(direction: BridgeDirection, name: String, message: String) =
        add(Log.INFO, direction.name, name, message)

    fun logFailure(direction: BridgeDirection, name: String, message: String) =
        add(Log.WARN, direction.name, name, message)

    fun logModuleEntry(channel: Channel, name: String, message: String) =
        add(Log.INFO, channel.name, name, message)

    /** Writes how many entries were kept, then drops them. */
    fun flush() {
        synchronized(entries) {
            Log.i(TAG, "flush ${entries.size} bridge entries")
            entries.clear()
        }
    }

    fun reset() {
        synchronized(entries) { entries.clear() }
    }

    private fun add(priority: Int, channel: String, name: String, message: String) {
        val entry = "[$channel] $name $message"
        Log.println(priority, TAG, entry)
        synchronized(entries) {
            entries.add(entry)
            if (entries.size > MAX_KEPT) entries.removeAt(0)
        }
    }
}
