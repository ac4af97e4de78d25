package com.huawei.astp.macle.api.factory

import com.huawei.astp.macle.api.location.LocationSettingsApi
import com.huawei.astp.macle.sdk.MacleNativeApi

/**
 * Makes the getLocation API that ApiManager registers.
 */
object ApiFactory {
    fun create(): MacleNativeApi = LocationSettingsApi.createInstance()
}
