package com.huawei.astp.macle.sdkimpl

import android.content.Context
import com.huawei.astp.macle.sdk.MacleEventHandler
import com.huawei.astp.macle.sdk.MacleSettings

object SdkInstanceHolder {
    /**
     * Reading this before init throws UninitializedPropertyAccessException; check isInitialized
     * first.
     */
    lateinit var currentInstance: SdkEnvironment

    /**
     * Each call replaces the previous environment and initialises it again.
     */
    fun init(context: Context, handler: MacleEventHandler, macleSettings: MacleSettings) {
        currentInstance = SdkEnvironment(context, handler, macleSettings)
        currentInstance.init()
    }

    fun isInitialized(): Boolean {
        return ::currentInstance.isInitialized
    }
}
