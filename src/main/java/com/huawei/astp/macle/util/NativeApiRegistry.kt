/*
 * Holds native APIs in insertion order and skips any API already present as judged by equals.
 */
package com.huawei.astp.macle.util

import com.huawei.astp.macle.sdk.MacleNativeApi
import java.util.ArrayList

class NativeApiRegistry {

    @JvmField
    val apis = ArrayList<MacleNativeApi>()

    fun addApi(api: MacleNativeApi) {
        if (!apis.contains(api)) {
            this.apis.add(api)
        }
    }
}
