/*
 * Sets the locale of a Context's resources from the host app language held by the current SDK
 * instance.
 */
package com.huawei.astp.macle.util

import android.content.Context
import com.huawei.astp.macle.sdkimpl.SdkInstanceHolder
import java.util.Locale

object LocaleUtil {

    /**
     * Applies language configuration from host application
     */
    fun applyAppLanguage(context: Context) {
        val configuration = context.resources.configuration //当前设备的配置
        val displayMetrics = context.resources.displayMetrics //屏幕参数，像素，密度

        val instance = SdkInstanceHolder.getCurrentInstance()
        val appLanguage = instance.eventHandler.appLanguage ?: ""

        // A tag splits on "-": "zh-CN" gives Locale("zh", "CN"), "fr" gives Locale("fr"), and null
        // or "" splits to [""], which falls back to English; parts after the second are ignored.
        val strs: List<String> = appLanguage.split("-")
        if (strs.isEmpty() || strs[0].isEmpty()) {
            configuration.setLocale(Locale.ENGLISH)
        } else if (strs.size == 1) {
            configuration.setLocale(Locale(strs[0]))
        } else {
            configuration.setLocale(Locale(strs[0], strs[1]))
        }
        context.resources.updateConfiguration(configuration, displayMetrics)
    }

}
