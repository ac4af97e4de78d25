package com.huawei.astp.macle.util.location

import android.location.Location

interface LocationListener2 {
    fun onSuccess(location: Location)

    /**
     * No fix arrived before the timeout.
     */
    fun onFail()
}
