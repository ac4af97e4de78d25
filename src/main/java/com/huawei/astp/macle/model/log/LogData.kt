/*
 * Assembles one pipe-separated log record from framework error data plus app, device and OS
 * details. Callers construct it with fwkData, chain the with* setters, each of which stores one
 * value and returns the same instance, and then call toString to get the line.
 */
package com.huawei.astp.macle.model.log

data class LogData(
    val fwkData: LogDataFromFwk,
) {
    /**
     * These body properties sit outside the primary constructor, so the generated equals, hashCode
     * and copy consider only fwkData, and a copy starts with all ten unset.
     */
    private lateinit var appId: String
    private lateinit var appInstanceId: String
    private lateinit var appName: String
    private lateinit var appVersion: String
    private lateinit var device: String
    private lateinit var network: String
    private lateinit var osInfo: String
    private lateinit var osLanguage: String
    private lateinit var osVersion: String
    private lateinit var sdkVersion: String

    /**
     * Reading any of the ten lateinit fields before its with* setter has run throws
     * UninitializedPropertyAccessException, so all ten setters must be called first; null
     * framework values are written as the text null.
     */
    override fun toString(): String {
        return StringBuilder().run {
            append(appId).append("|")
            append(appName).append("|")
            append(appInstanceId).append("|")
            append(appVersion).append("|")
            append(sdkVersion).append("|")
            // Output order differs from declaration order, and fwkData.key is never written.
            append(fwkData.fwkVersion).append("|")
            append(fwkData.apiName).append("|")
            append(fwkData.timestamp).append("|")
            append(fwkData.errorStack).append("|")
            append(fwkData.keywords).append("|")
            append(device).append("|")
            append(osInfo).append("|")
            append(osVersion).append("|")
            append(osLanguage).append("|")
            // Ends the record with CRLF so records can be joined line by line.
            append(network).append("\r\n")
        }.toString()
    }

    fun withAppId(appId: String): LogData {
        this.appId = appId
        return this
    }

    fun withAppInstanceId(appInstanceId: String): LogData {
        this.appInstanceId = appInstanceId
        return this
    }

    fun withAppName(appName: String): LogData {
        this.appName = appName
        return this
    }

    fun withAppVersion(appVersion: String): LogData {
        this.appVersion = appVersion
        return this
    }

    fun withDevice(device: String): LogData {
        this.device = device
        return this
    }

    fun withNetwork(network: String): LogData {
        this.network = network
        return this
    }

    fun withOsInfo(osInfo: String): LogData {
        this.osInfo = osInfo
        return this
    }

    fun withOsLanguage(osLanguage: String): LogData {
        this.osLanguage = osLanguage
        return this
    }

    fun withOsVersion(osVersion: String): LogData {
        this.osVersion = osVersion
        return this
    }

    fun withSdkVersion(sdkVersion: String): LogData {
        this.sdkVersion = sdkVersion
        return this
    }
}
