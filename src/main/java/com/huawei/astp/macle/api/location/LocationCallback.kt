/*
 * Given a location step's outcome, success or failure, without details.
 */
package com.huawei.astp.macle.api.location

interface LocationCallback {
    fun success()

    fun fail()
}
