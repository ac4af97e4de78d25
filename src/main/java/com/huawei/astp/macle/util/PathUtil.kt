package com.huawei.astp.macle.util

import android.app.Activity

object PathUtil {
    /**
     * Height of the system navigation bar in px, or 0 where the platform names none.
     */
    fun getNavigationBarHeight(activity: Activity): Int {
        val resources = activity.resources
        val id = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (id > 0) resources.getDimensionPixelSize(id) else 0
    }
}
