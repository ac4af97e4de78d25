/*
 * Keeps process-wide references to the host application context and a native API context in one
 * map under fixed keys. The typed getters return null when a key was never set or holds another
 * type. The setters overwrite an existing entry after logging a warning.
 */
package com.huawei.astp.macle.util

import android.app.Application
import android.content.Context
import android.util.Log
import com.huawei.astp.macle.sdk.MacleNativeApiContext
import java.util.HashMap

object ContextHolder {

    const val TAG = "ContextUtils"

    const val HOST_CONTEXT_KEY = "host_application_context"
    const val NATIVE_CONTEXT_KEY = "native_api_context"

    private val contextMap = HashMap<String, Any>()

    val instance: ContextHolder
        get() = this

    fun getHostContext(): Context? {
        return contextMap[HOST_CONTEXT_KEY] as? Context
    }

    fun getNativeApiContext(): MacleNativeApiContext? {
        return contextMap[NATIVE_CONTEXT_KEY] as? MacleNativeApiContext
    }

    fun setHostContext(context: Context) {
        if (contextMap.containsKey(HOST_CONTEXT_KEY)) {
            Log.w(TAG, "context has existed, update now")
        }
        // Stores the application context rather than the given one, so an Activity passed in is
        // not held by this singleton.
        val appContext = if (context is Application) context else context.applicationContext
        contextMap[HOST_CONTEXT_KEY] = appContext
    }

    fun setNativeApiContext(context: MacleNativeApiContext) {
        if (contextMap.containsKey(NATIVE_CONTEXT_KEY)) {
            Log.w(TAG, "context has existed, update now")
        }
        contextMap[NATIVE_CONTEXT_KEY] = context
    }
}
