/*
 * Holder that wraps exactly one required Window setting.
 */
package com.huawei.astp.macle.model

data class Global(
    val window: Window
)
