/*
 * Identifies the device maker or ROM. Most checks match a fixed name, ignoring case, as a
 * substring of a Build field. The MIUI check instead runs the getprop shell command through
 * getSystemProperty and looks for a non-empty MIUI version property. Nothing is cached, so each
 * call reads again.
 */
package com.huawei.astp.macle.util

import android.os.Build
import android.text.TextUtils
import android.util.Log
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

/**
 * rom测试工具类
 */
object RomUtils {

    const val TAG = "RomUtils"

    /**
     * 判断设备是否为华为设备
     *
     * @return boolean
     */
    fun isHuaweiDevice(): Boolean {
            //厂商
            val manufacturer = Build.MANUFACTURER
            // The contains call ignores case, so both "Huawei" and "HUAWEI TECHNOLOGIES" match.
            return manufacturer.contains("HUAWEI", true)
        }


    /**
     * 判断设备是否荣耀设备
     *
     * @return boolean
     */
    fun isHonorDevice(): Boolean {
            //主板
            val board = Build.BOARD
            // Unlike the other checks, this one reads the board name rather than the manufacturer.
            return board.contains("HONOR", true)
        }

    /**
     * 判断设备是否为MiUi设备
     *
     * @return boolean
     */
    fun isMiuiDevice(): Boolean {
            val miuiVersionName = getSystemProperty("ro.miui.ui.version.name")
            // An empty result covers both a missing property and a failed getprop call.
            return !TextUtils.isEmpty(miuiVersionName)
        }

    /**
     * 判断设备是否为OPPO设备
     *
     * @return boolean
     */
    fun isOppoDevice(): Boolean {
            val manufacturer = Build.MANUFACTURER
            return manufacturer.contains("OPPO", true)
        }

    /**
     * 判断设备是否为vivo设备
     *
     * @return 类型:boolean
     */
    fun isVivoDevice(): Boolean {
            //厂商
            val manufacturer = Build.MANUFACTURER
            return manufacturer.contains("VIVO", true)
        }

    /**
     * 通过 getprop 读取系统属性，读取失败时返回空字符串
     */
    private fun getSystemProperty(propName: String): String {
        var input: BufferedReader? = null
        var p: Process? = null
        try {
            // Starts a separate getprop process and takes only the first line of its output as the
            // value.
            p = Runtime.getRuntime().exec("getprop $propName")
            input = BufferedReader(InputStreamReader(p.inputStream), 1024)
            val line = input.readLine()
            input.close()
            return line!!
        } catch (ex: IOException) {
            Log.e(TAG, "Unable to read sysprop $propName", ex)
            return ""
        } finally {
            try {
                if (input != null) {
                    input.close()
                }
            } catch (e: IOException) {
                Log.e(TAG, "Exception while closing InputStream", e)
            }
            // The finally block runs on every path, so the reader is closed and the child process
            // ended even after an early return.
            p?.destroy()
        }
    }
}
