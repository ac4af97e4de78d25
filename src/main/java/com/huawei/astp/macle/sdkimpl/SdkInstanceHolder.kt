/*
 * Keeps the single SdkEnvironment for the process, built and started by init and returned by four
 * accessors. Calling init again replaces the environment and starts the new one, while objects
 * that read the old one keep it.
 */
package com.huawei.astp.macle.sdkimpl

import android.content.Context
import com.huawei.astp.macle.sdk.MacleEventHandler
import com.huawei.astp.macle.sdk.MacleSettings

object SdkInstanceHolder {
    private lateinit var environment: SdkEnvironment

    /**
     * The one environment, under each name the callers use. Reading it before init throws
     * UninitializedPropertyAccessException; check isInitialized first.
     */
    @JvmStatic
    fun getCurrentInstance(): SdkEnvironment = environment

    @JvmStatic
    fun getInstance(): SdkEnvironment = environment

    val currentInstance: SdkEnvironment
        @JvmName("currentInstance") get() = environment

    val instance: SdkEnvironment
        @JvmName("instance") get() = environment

    fun init(context: Context, handler: MacleEventHandler, macleSettings: MacleSettings) {
        environment = SdkEnvironment(context, handler, macleSettings)
        environment.init()
    }

    fun isInitialized(): Boolean {
        // Checks the lateinit field without reading it, so this call never throws.
        return ::environment.isInitialized
    }
}
