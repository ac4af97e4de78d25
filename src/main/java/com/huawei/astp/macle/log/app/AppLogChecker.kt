/*
 * Reports whether the app's preferences store holds any non-empty log text under either the
 * common_log key or the cache_log key. The store name is built from the app id, and the store is
 * opened with the current SDK instance's context.
 */
package com.huawei.astp.macle.log.app

import android.text.TextUtils
import com.huawei.astp.macle.sdkimpl.SdkInstanceHolder
import com.huawei.astp.macle.store.SharedPrefsStore

object AppLogChecker {
    fun hasCachedLogs(appId: String): Boolean {
        val context = SdkInstanceHolder.getCurrentInstance().context
        val appInfoStore = SharedPrefsStore(context, "macle${appId}Infos")
        val commonLog = appInfoStore.getJsonValue("common_log") as String?
        val cacheLog = appInfoStore.getJsonValue("cache_log") as String?
        return !TextUtils.isEmpty(commonLog) || !TextUtils.isEmpty(cacheLog)
    }
}
