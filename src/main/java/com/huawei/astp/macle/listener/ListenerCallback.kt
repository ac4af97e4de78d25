/*
 * Called without arguments when the listened-for work stops.
 */
package com.huawei.astp.macle.listener

interface ListenerCallback {
    fun onStop()
}
