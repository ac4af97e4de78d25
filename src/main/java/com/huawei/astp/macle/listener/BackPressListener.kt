package com.huawei.astp.macle.listener

interface BackPressListener {
    /**
     * True when the back press was handled.
     */
    fun handleBackPress(): Boolean
}
