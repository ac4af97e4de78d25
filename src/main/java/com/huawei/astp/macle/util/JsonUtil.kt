/*
 * Shares one Gson instance, exposed to Java as a static getter.
 */
package com.huawei.astp.macle.util

import com.google.gson.Gson

object JsonUtil {
    private val gson = Gson()

    @JvmStatic
    fun getGson(): Gson = gson
}
