/*
 * Builds and sends the SDK's HTTP requests to the server whose base URL is
 * eventHandler.serverConfig. Each method appends a path, builds a JSON body and the common headers
 * from buildHeaders, then hands everything to RequestUtil.sendRequest with the caller's callback,
 * so results arrive only through that callback. The version, latest-version and release-app
 * queries first collect gray version rules with buildGrayVersionArray. If there are no rules, they
 * use the v1 endpoint with a flat body. Otherwise they use the v2 endpoint with a body wrapping
 * the query and the rules. buildHeaders reads the current SDK instance and may fetch an access
 * token, so both must be available before any request.
 */
package com.huawei.astp.macle.util

import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.huawei.astp.macle.encrypt.sha.ShaHasher
import com.huawei.astp.macle.manager.AccessTokenManager
import com.huawei.astp.macle.model.ConfigInfo
import com.huawei.astp.macle.model.MacleAppletVersionConfig
import com.huawei.astp.macle.sdk.MacleCallback
import com.huawei.astp.macle.sdk.MacleRequest
import com.huawei.astp.macle.sdk.MacleSdk
import com.huawei.astp.macle.sdkimpl.SdkInstanceHolder
import org.json.JSONArray
import org.json.JSONObject

object MacleApiRequests {
    /**
     * Same text as the literal log tag used in ConfigCallback.
     */
    const val TAG = "InternalRequestUtil"

    /**
     * Passed as the timeout of every request here; the log upload URL query passes three times
     * this value.
     */
    const val DEFAULT_TIMEOUT = 20000

    const val METHOD_POST = "POST"
    const val METHOD_GET = "GET"

    const val VERSION_V1 = "v1"
    const val VERSION_V2 = "v2"

    const val PATH_GET_CONFIG_INFO = "/macle-cloud/api/app/miniapp-management/v1/getConfigInfo"
    const val PATH_TEMP_UPLOAD_URL_QUERY = "/macle-cloud/api/app/miniapp-management/v1/tempUploadUrl/query"
    /**
     * The %s in this and the other templates is filled with v1 or v2 by buildUrl.
     */
    const val PATH_LATEST_VERSION_QUERY = "/macle-cloud/api/app/miniapp-management/%s/latestVersion/query"
    const val PATH_TRIAL_APP_QUERY = "/macle-cloud/api/app/miniapp-management/v1/trialApp/query"
    const val PATH_SUB_PKG_QUERY = "/macle-cloud/api/app/miniapp-management/v1/subPkg/query"
    const val PATH_FEEDBACK_UPLOAD = "/macle-cloud/api/app/miniapp-management/v1/feedback/upload"
    const val PATH_WHITE_LIST = "/macle-cloud/api/app/miniapp-management/v1/getWhiteList"
    const val PATH_RELEASE_APP_QUERY = "/macle-cloud/api/app/miniapp-management/%s/releaseApp/query"
    const val PATH_STATISTIC = "/miniprogram/statistic"
    const val PATH_MONITOR = "/miniprogram/monitor"
    const val PATH_AUTH_SDK = "/miniprogram/auth/sdk"
    const val PATH_VERSION_CONFIG = "/macle-cloud/api/app/version-management/v1/getVersionConfig"
    const val PATH_QUERY_BY_VERSION = "/macle-cloud/api/app/miniapp-management/%s/queryByVersion"
    const val PATH_AUTO_LOGIN = "/macle-cloud/api/app/miniapp-management/v1/autoLogin"
    const val PATH_AUTH_CODE = "/miniprogram/authCode"
    const val PATH_CATEGORY_QUERY = "/macle-cloud/api/app/miniapp-management/v2/category/query"

    /**
     * Posts authCode and mappId to the auto-login path. mappVersionId is added only when
     * mappversionId is non-empty.
     */
    fun requestAutoLogin(
        authCode: String,
        mappId: String,
        mappversionId: String,
        requestCallback: MacleRequest.Callback
    ) {
        // The !! throws if no server base URL is configured. The path is appended to it unchanged,
        // and every method below does the same.
        val serverConfig = MacleSdk.env().eventHandler.serverConfig!!
        val url = StringBuilder(serverConfig).append(PATH_AUTO_LOGIN).toString()
        val data = JSONObject().apply {
            put("authCode", authCode)
            put("mappId", mappId)
            if (!TextUtils.isEmpty(mappversionId)) {
                put("mappVersionId", mappversionId)
            }
        }
        RequestUtil.sendRequest(url, data.toString(), METHOD_POST, buildHeaders(), DEFAULT_TIMEOUT, requestCallback)
    }

    /**
     * Sends the same body shape as requestAutoLogin to the authCode path. TextUtils.isEmpty treats
     * a null mappVersionId as empty, so the key is then left out.
     */
    fun requestAuthCode(
        appId: String,
        mappVersionId: String?,
        authCode: String,
        requestCallback: MacleRequest.Callback
    ) {
        val serverConfig = MacleSdk.env().eventHandler.serverConfig!!
        val url = StringBuilder(serverConfig).append(PATH_AUTH_CODE).toString()
        val data = JSONObject().apply {
            put("authCode", authCode)
            put("mappId", appId)
            if (!TextUtils.isEmpty(mappVersionId)) {
                put("mappVersionId", mappVersionId)
            }
        }
        RequestUtil.sendRequest(url, data.toString(), METHOD_POST, buildHeaders(), DEFAULT_TIMEOUT, requestCallback)
    }

    /**
     * Unlike the optional fields elsewhere, sign is always put, converted with toString().
     */
    fun requestTrialApp(
        appId: String,
        version: String,
        sign: String?,
        callback: MacleRequest.Callback
    ) {
        val serverConfig = MacleSdk.env().eventHandler.serverConfig!!
        val url = StringBuilder(serverConfig).append(PATH_TRIAL_APP_QUERY).toString()
        val data = JSONObject().apply {
            put("mappId", appId)
            put("version", version)
            put("sign", sign.toString())
        }.toString()
        RequestUtil.sendRequest(url, data, METHOD_POST, buildHeaders(), DEFAULT_TIMEOUT, callback)
    }

    /**
     * Only this request skips the access-token header. thirdPartyId goes both into the body as
     * accessCode and into the third-party-id header.
     */
    fun requestSdkAuth(thirdPartyId : String, bundleId : String, callback: MacleRequest.Callback){
        val serverConfig = MacleSdk.env().eventHandler.serverConfig!!
        val url = StringBuilder(serverConfig).append(PATH_AUTH_SDK).toString()
        val data = JSONObject().apply {
            put("accessCode", thirdPartyId)
            put("bundle-id", bundleId)
        }.toString()
        val headers = buildHeaders(null, false).also {
            it.put("third-party-id", thirdPartyId)
        }
        RequestUtil.sendRequest(url, data, METHOD_POST, headers, DEFAULT_TIMEOUT, callback)
    }

    /**
     * The instanceId argument is sent under the mappVersionId key, together with the sub-package
     * root name.
     */
    fun requestSubPackage(instanceId: String, rootName: String, callback: MacleRequest.Callback) {
        val serverConfig = MacleSdk.env().eventHandler.serverConfig!!
        val url = StringBuilder(serverConfig).append(PATH_SUB_PKG_QUERY).toString()
        val headers = buildHeaders()
        val data = JSONObject().apply {
            put("mappVersionId", instanceId)
            put("root", rootName)
        }.toString()
        RequestUtil.sendRequest(url, data, METHOD_POST, headers, DEFAULT_TIMEOUT, callback)
    }

    /**
     * mappVersionId is included only when mappVersion is non-empty; the body otherwise carries
     * just mappId.
     */
    fun requestVersionConfig(mappId: String, mappVersion: String, callback: MacleRequest.Callback) {
        val serverConfig = MacleSdk.env().eventHandler.serverConfig!!
        val url = StringBuilder(serverConfig).append(PATH_VERSION_CONFIG).toString()
        val data = JSONObject().apply {
            put("mappId", mappId)
            if (!TextUtils.isEmpty(mappVersion)) {
                put("mappVersionId", mappVersion)
            }
        }
        RequestUtil.sendRequest(url, data.toString(), METHOD_POST, buildHeaders(), DEFAULT_TIMEOUT, callback)
    }

    /**
     * A GET with an empty body. ConfigCallback unwraps the response's "data" field into the
     * ConfigInfo delivered to callback.
     */
    fun requestConfigInfo(callback: MacleCallback<ConfigInfo>) {
        val serverConfig = MacleSdk.env().eventHandler.serverConfig!!
        val url = StringBuilder(serverConfig).append(PATH_GET_CONFIG_INFO).toString()
        val headers = buildHeaders()
        RequestUtil.sendRequest(url, "", METHOD_GET, headers, DEFAULT_TIMEOUT, ConfigCallback(callback))
    }

    /**
     * Alias that forwards unchanged to requestWhiteList.
     */
    fun queryWhiteList(appId: String, callback: MacleRequest.Callback) = requestWhiteList(appId, callback)

    fun requestWhiteList(appId: String, callback: MacleRequest.Callback) {
        val serverConfig = MacleSdk.env().eventHandler.serverConfig!!
        val url = StringBuilder(serverConfig).append(PATH_WHITE_LIST).toString()
        val data = JSONObject().apply {
            put("mappId", appId)
        }.toString()
        val headers = buildHeaders()
        RequestUtil.sendRequest(url, data, METHOD_POST, headers, DEFAULT_TIMEOUT, callback)
    }

    /**
     * Starts from the handler's requestHead, or a new object if it is null. It adds access-token
     * unless withAccessToken is false, using the handler's token when non-empty and otherwise
     * AccessTokenManager.getAccessTokenBlocking(). Then it adds the fixed content type and the
     * bundle, platform and device ids, and finally copies extraHeaders.
     */
    fun buildHeaders(extraHeaders: JSONObject? = null, withAccessToken: Boolean = true): JSONObject {
        val headers = MacleSdk.env().eventHandler.requestHead ?: JSONObject()
        if (withAccessToken) {
            val accessToken = if (!TextUtils.isEmpty(MacleSdk.env().eventHandler.accessToken)) {
                MacleSdk.env().eventHandler.accessToken
            } else {
                AccessTokenManager.getAccessTokenBlocking()
            }
            headers.put("access-token", accessToken)
        }

        headers.put("Content-Type", "application/json")

        // Requires a current SDK instance; its context supplies the package name and device id.
        val context: Context = SdkInstanceHolder.getCurrentInstance().getContext()

        headers.put("bundle-id", context.packageName)
        headers.put("platform-id", "Android")
        headers.put("device-id", SystemUtil.getDeviceId(context))

        if (extraHeaders != null) {
            val keys = extraHeaders.keys()
            // JSONObject.put replaces an existing key, so an extra header overrides a same-named
            // one set above, Content-Type included.
            keys.forEach { key ->
                headers.put(key, extraHeaders.get(key))
            }
        }

        return headers
    }

    /**
     * A GET with an empty body, always sent to the v2 category path; it does not depend on the
     * gray rules.
     */
    fun requestCategoryList(callback: MacleRequest.Callback) {
        val serverConfig = MacleSdk.env().eventHandler.serverConfig!!
        val url = StringBuilder(serverConfig).append(PATH_CATEGORY_QUERY).toString()
        RequestUtil.sendRequest(url, "", METHOD_GET, buildHeaders(), DEFAULT_TIMEOUT, callback)
    }

    /**
     * Turns each of the current instance's applet version configs into a {key, value, needHash}
     * object. A null or empty list yields an empty array, which callers read as "no gray rules"
     * and use to pick the v1 endpoint.
     */
    fun buildGrayVersionArray(): JSONArray {
        val appletVersionConfig = SdkInstanceHolder.getCurrentInstance().eventHandler.appletVersionConfigs
        val grayVersionRequest = JSONArray()
        if (appletVersionConfig != null && !appletVersionConfig.isEmpty()) {
            for (versionConfig: MacleAppletVersionConfig in appletVersionConfig) {
                // needHash is sent as true alongside the hashed value; the config keeps its own value.
                val value = when (versionConfig.needHash) {
                    true -> ShaHasher.hash(versionConfig.value)
                    else -> versionConfig.value
                }
                val item = JSONObject().apply {
                    put("key", versionConfig.key)
                    put("value", value)
                    put("needHash", versionConfig.needHash)
                }
                grayVersionRequest.put(item)
            }
        } else {
            Log.i(TAG, "gray appletVersionConfigs is empty")
        }
        return grayVersionRequest
    }

    /**
     * Queries a mini app by version. Without gray version rules the v1 endpoint gets the bare
     * query; otherwise the v2 endpoint gets the query together with the rules.
     */
    fun requestQueryByVersion(appId: String, appVersion: String, sign: String?, qrCodeType: String, requestCallback: MacleRequest.Callback) {
        val grayVersionRequest = buildGrayVersionArray()
        val qrCodeRequest = JSONObject()
        // Example: with no applet version configs, the array is empty, so isNormalVersion is true
        // and the URL ends in /v1/queryByVersion.
        val isNormalVersion = grayVersionRequest.length() == 0
        val url = buildUrl(isNormalVersion, PATH_QUERY_BY_VERSION)

        val data = JSONObject().apply {
            // qrCodeRequest is filled in place, so the same object serves as the nested part of
            // the v2 body and as the whole v1 body.
            put("qrCodeRequest", qrCodeRequest.also {
                it.put("mappId", appId)
                if (!TextUtils.isEmpty(appVersion)) {
                    it.put("version", appVersion)
                }
                if (!TextUtils.isEmpty(sign)) {
                    it.put("sign", sign)
                }
                it.put("qrCodeType", qrCodeType)
            })
            put("grayVersionRequest", grayVersionRequest)
        }
        val headers = buildHeaders()

        var body = data.toString()
        // A v1 body is just {"mappId", optional version and sign, "qrCodeType"}, and the empty
        // grayVersionRequest is dropped.
        if (isNormalVersion) {
            body = qrCodeRequest.toString()
        }
        RequestUtil.sendRequest(url, body, METHOD_POST, headers, DEFAULT_TIMEOUT, requestCallback)
    }

    /**
     * Fills the template's %s with v1 when isNormalVersion is true and v2 otherwise, then prefixes
     * the server base URL. Example: (false, PATH_QUERY_BY_VERSION) gives serverConfig +
     * "/macle-cloud/api/app/miniapp-management/v2/queryByVersion".
     */
    fun buildUrl(isNormalVersion: Boolean, pathTemplate: String): String {
        val serverConfig = MacleSdk.env().eventHandler.serverConfig!!
        val urlVersion = if (isNormalVersion) VERSION_V1 else VERSION_V2
        val path = String.format(pathTemplate, urlVersion)
        return StringBuilder(serverConfig).append(path).toString()
    }

    /**
     * Queries the latest version of a mini app. Without gray version rules the v1 endpoint gets
     * the bare query; otherwise the v2 endpoint gets the query together with the rules.
     */
    fun requestLatestVersion(appId: String, requestCallback: MacleRequest.Callback) {
        val grayVersionRequest = buildGrayVersionArray()
        val isNormalVersion = grayVersionRequest.length() == 0
        val url = buildUrl(isNormalVersion, PATH_LATEST_VERSION_QUERY)
        val data = JSONObject().apply {
            put("latestVersionRequest", JSONObject().also {
                it.put("mappId", appId)
            })
            put("grayVersionRequest", grayVersionRequest)
        }
        val headers = buildHeaders()

        var body = data.toString()
        if (isNormalVersion) {
            // getString returns the nested object serialized as text, so the v1 body is {"mappId":
            // appId}.
            body = data.getString("latestVersionRequest")
        }
        RequestUtil.sendRequest(url, body, METHOD_POST, headers, DEFAULT_TIMEOUT, requestCallback)
    }

    fun requestLogUploadUrl(requestCallback: MacleRequest.Callback) {
        val serverConfig = MacleSdk.env().eventHandler.serverConfig!!
        val url = StringBuilder(serverConfig).append(PATH_TEMP_UPLOAD_URL_QUERY).toString()
        // The current time in milliseconds makes each requested file name distinct between calls,
        // e.g. android_logs_1700000000000.txt.
        val fileName = "android_logs_" + System.currentTimeMillis() + ".txt"
        val data = "{\"fileName\":\"$fileName\"}"
        val headers = buildHeaders()
        // Uses three times the default timeout, 60000 where the default is 20000.
        RequestUtil.sendRequest(url, data, METHOD_POST, headers, DEFAULT_TIMEOUT*3, requestCallback)
    }

    fun submitFeedback(
        appId: String,
        rating: Int,
        comment: String,
        requestCallback: MacleRequest.Callback
    ) {
        val serverConfig = MacleSdk.env().eventHandler.serverConfig!!
        val url = StringBuilder(serverConfig).append(PATH_FEEDBACK_UPLOAD).toString()
        val data = JSONObject().apply {
            put("mappId", appId)
            // The rating is sent as a string, so 4 becomes "4".
            put("mappRating", rating.toString())
            put("mappComment", comment)
        }.toString()
        val headers = buildHeaders()
        RequestUtil.sendRequest(url, data, METHOD_POST, headers, DEFAULT_TIMEOUT, requestCallback)
    }

    /**
     * v1 is used only when there are no gray rules and no category codes; either one switches the
     * request to v2.
     */
    fun requestReleaseApps(
        appName: String,
        page: Int,
        pageSize: Int,
        categoryCode: List<String>,
        callback: MacleRequest.Callback
    ) {
        val grayVersionRequest = buildGrayVersionArray()
        val categoryArray = JSONArray(categoryCode)
        val isAppRequestEmpty = grayVersionRequest.length() == 0 && categoryArray.length() == 0
        val url = buildUrl(isAppRequestEmpty, PATH_RELEASE_APP_QUERY)
        val appRequest = JSONObject().apply {
            // mappName is left out when appName is empty, while page and pageSize are always sent.
            if (!TextUtils.isEmpty(appName)) {
                put("mappName", appName)
            }
            put("page", page)
            put("pageSize", pageSize)
        }

        val headers = buildHeaders()
        var body = appRequest.toString()
        // The v1 body is the flat appRequest. Otherwise categoryCode is added only when non-empty,
        // and everything is wrapped. Example: no gray rules and categories ["a"] give v2 with
        // {"appRequest": {..., "categoryCode": ["a"]}, "grayVersionRequest": []}.
        body = if (isAppRequestEmpty) {
            body
        } else {
            if (categoryArray.length() > 0) appRequest.put("categoryCode", categoryArray)
            JSONObject().apply {
                put("appRequest", appRequest)
                put("grayVersionRequest", grayVersionRequest)
            }.toString()
        }

        RequestUtil.sendRequest(url, body, METHOD_POST, headers, DEFAULT_TIMEOUT, callback)
    }

    /**
     * Posts the caller's array unchanged as the body, with no version selection.
     */
    fun reportStatistic(data: JSONArray, callback: MacleRequest.Callback) {
        val serverConfig = MacleSdk.env().eventHandler.serverConfig!!
        val url = StringBuilder(serverConfig).append(PATH_STATISTIC).toString()
        val httpData = data.toString()
        val headers = buildHeaders()
        RequestUtil.sendRequest(url, httpData, METHOD_POST, headers, DEFAULT_TIMEOUT, callback)
    }

    /**
     * Posts the caller's object unchanged as the body to the monitor path, with the same headers
     * and timeout as the other requests.
     */
    fun reportMonitor(data: JSONObject, callback: MacleRequest.Callback) {
        val serverConfig = MacleSdk.env().eventHandler.serverConfig!!
        val url = StringBuilder(serverConfig).append(PATH_MONITOR).toString()
        val httpData = data.toString()
        val headers = buildHeaders()
        RequestUtil.sendRequest(url, httpData, METHOD_POST, headers, DEFAULT_TIMEOUT, callback)
    }
}
