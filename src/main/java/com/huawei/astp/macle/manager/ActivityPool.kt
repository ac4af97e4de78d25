/*
 * Assigns mini-apps to a fixed set of six single-process and six multi-process Activity classes.
 * Each class owns one slot, and a parallel array of app ids records which app is bound to it; the
 * empty string marks a free slot. acquireActivity picks the class for an app, callers record the
 * binding with bindActivity, and releaseActivity clears it. The slot index comes from the last
 * character of the class name, so the order of classes in each array must match the digit in each
 * name.
 */
package com.huawei.astp.macle.manager

import com.huawei.astp.macle.sdkimpl.SdkInstanceHolder
import com.huawei.astp.macle.ui.MaBaseActivity
import com.huawei.astp.macle.ui.MultiProcessBaseActivity
import com.huawei.astp.macle.ui.SingleProcessBaseActivity
import kotlin.math.max
import kotlin.math.min

object ActivityPool {
    private val singleProcessActivities = arrayOf(
        SingleProcessBaseActivity.SingleProcessActivity0::class.java,
        SingleProcessBaseActivity.SingleProcessActivity1::class.java,
        SingleProcessBaseActivity.SingleProcessActivity2::class.java,
        SingleProcessBaseActivity.SingleProcessActivity3::class.java,
        SingleProcessBaseActivity.SingleProcessActivity4::class.java,
        SingleProcessBaseActivity.SingleProcessActivity5::class.java
    )

    private val multiProcessActivities = arrayOf(
        MultiProcessBaseActivity.MultiProcessActivity0::class.java,
        MultiProcessBaseActivity.MultiProcessActivity1::class.java,
        MultiProcessBaseActivity.MultiProcessActivity2::class.java,
        MultiProcessBaseActivity.MultiProcessActivity3::class.java,
        MultiProcessBaseActivity.MultiProcessActivity4::class.java,
        MultiProcessBaseActivity.MultiProcessActivity5::class.java
    )

    private const val FIRST_SLOT = 1

    private const val SLOT_COUNT = 6

    /**
     * Index i of this array belongs to singleProcessActivities[i]; the same pairing holds for the
     * multi-process arrays.
     */
    private val singleProcessAppIds = Array(SLOT_COUNT) { "" }

    private val multiProcessAppIds = Array(SLOT_COUNT) { "" }

    fun isActivityBound(activityClassName: String): Boolean {
        // Example: a name ending in "SingleProcessActivity3" gives index 3. Names containing
        // "MultiProcessBaseActivity" use the multi-process array, and all others use the
        // single-process one.
        val index = activityClassName.substring(activityClassName.lastIndex).toInt()
        if (index in 0 until SLOT_COUNT) {
            return if (activityClassName.contains(MultiProcessBaseActivity::class.simpleName.toString())) {
                multiProcessAppIds[index].isNotEmpty()
            } else {
                singleProcessAppIds[index].isNotEmpty()
            }
        }
        return false
    }

    fun bindActivity(activityClassName: String, appId: String) {
        val index = activityClassName.substring(activityClassName.lastIndex).toInt()
        if (index in 0 until SLOT_COUNT) {
            if (activityClassName.contains(MultiProcessBaseActivity::class.simpleName.toString())) {
                multiProcessAppIds[index] = appId
            } else {
                singleProcessAppIds[index] = appId
            }
        }
    }

    fun removeActivity(activityClassName: String) = releaseActivity(activityClassName)

    fun getActivityClass(appId: String): Class<out MaBaseActivity>? = findActivityByAppId(appId)

    fun releaseActivity(activityClassName: String) {
        // Binding the empty string marks the slot free for isActivityBound and acquireActivity.
        bindActivity(activityClassName, "")
    }

    /**
     * The chosen class is returned without being bound. The slot stays free until bindActivity is
     * called, so two calls before binding can return the same class.
     */
    fun acquireActivity(appId: String): Class<out MaBaseActivity>? {
        // First process multi-process applications and try to find the corresponding App.
        // If the App exists, return the bound Activity directly. Otherwise, return a free Activity
        // if the number of running applications is below the limit.
        var activityNum = 0
        // Occupied slots in both arrays are counted, so the limit below applies to single-process
        // and multi-process apps together.
        for (i in multiProcessAppIds.indices) {
            if (multiProcessAppIds[i] == appId) {
                return multiProcessActivities[i]
            }
            if (multiProcessAppIds[i].isNotEmpty()) {
                activityNum += 1
            }
        }
        for (i in singleProcessAppIds.indices) {
            if (singleProcessAppIds[i] == appId) {
                return singleProcessActivities[i]
            }
            if (singleProcessAppIds[i].isNotEmpty()) {
                activityNum += 1
            }
        }

        // The configured limit is clamped to the range 1 to 5. For example, a setting of 0 allows
        // one app and a setting of 8 allows five. A new slot is handed out only while the count of
        // bound slots is below that limit.
        var maxRunNum = max(SdkInstanceHolder.currentInstance.settings().miniAppMaxNumber, 1)
        // Maximum number of applications that can run simultaneously 最多能够同时运行的小程序数量
        maxRunNum = min(maxRunNum, 5)
        if (activityNum >= maxRunNum) {
            return null
        }

        // Only the pool that matches the current useMultiProcess setting is searched for a free
        // slot. An existing binding in the other pool has already been returned by the scans
        // above.
        if (SdkInstanceHolder.currentInstance.settings().useMultiProcess) {
            for (i in multiProcessAppIds.indices) {
                if (multiProcessAppIds[i].isEmpty()) {
                    return multiProcessActivities[i]
                }
            }
        } else {
            for (i in singleProcessAppIds.indices) {
                if (singleProcessAppIds[i].isEmpty()) {
                    return singleProcessActivities[i]
                }
            }
        }
        return null
    }

    /**
     * Multi-process slots are checked first, so if one id were bound in both pools the
     * multi-process class is returned.
     */
    fun findActivityByAppId(appId: String): Class<out MaBaseActivity>? {
        for (i in multiProcessAppIds.indices) {
            if (multiProcessAppIds[i] == appId) {
                return multiProcessActivities[i]
            }
        }

        for (i in singleProcessAppIds.indices) {
            if (singleProcessAppIds[i] == appId) {
                return singleProcessActivities[i]
            }
        }

        return null
    }

    fun findIdleActivity(appId: String): Class<out MaBaseActivity>? {
        // This is the same free-slot search that ends acquireActivity, but with no limit check;
        // the first empty slot from index 0 is returned.
        if (SdkInstanceHolder.currentInstance.settings().useMultiProcess) {
            for (i in multiProcessAppIds.indices) {
                if (multiProcessAppIds[i].isEmpty()) {
                    return multiProcessActivities[i]
                }
            }
        } else {
            for (i in singleProcessAppIds.indices) {
                if (singleProcessAppIds[i].isEmpty()) {
                    return singleProcessActivities[i]
                }
            }
        }
        return null
    }
}
