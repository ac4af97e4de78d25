/*
 * Given the ActivityResult that a launched activity returns.
 */
package com.huawei.astp.macle.listener

import androidx.activity.result.ActivityResult

interface ResultListener {
    fun onResult(result: ActivityResult)
}
