/*
 * Reads a hex-encoded JSON list of fetch descriptions from the preload file on a background thread
 * and starts one worker thread per entry: "pre" entries become HTTP requests and "getLocation"
 * entries start a location lookup. Before a request is sent, ${key} placeholders in its url,
 * header and data are filled from storage, and an entry keyed by the query-less URL is put in
 * prefetchCache with an empty callback list. Callers can look an entry up, compare it with
 * matchesCache and attach callbacks that run when the response arrives. Every prefetch outcome
 * also goes to eventSender, and location results go to the registered callback and lastLocation.
 * loadCacheFromFile must assign storageManager before any placeholder is resolved.
 */
package com.huawei.astp.macle.preload

import android.app.Activity
import android.location.Location
import android.os.Looper
import android.util.Log
import android.util.Patterns
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.huawei.astp.macle.api.ApiManager
import com.huawei.astp.macle.manager.StorageManager
import com.huawei.astp.macle.model.FetchData
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleRequest
import com.huawei.astp.macle.store.AppDiskStore
import com.huawei.astp.macle.store.MacleAppImpl
import com.huawei.astp.macle.util.PermissionUtil
import com.huawei.astp.macle.util.RequestUtil
import com.huawei.astp.macle.util.location.LocationListener2
import com.huawei.astp.macle.util.location.LocationUtil
import java.io.FileInputStream
import java.io.InputStreamReader
import java.net.URI
import java.net.URISyntaxException
import java.nio.charset.StandardCharsets
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the prefetch cache and location state for one mini app; activity serves permission checks
 * and location, and maApp supplies the engine and appId.
 */
class PreloadManager(private val activity: Activity, private val maApp: MacleAppImpl) {
    companion object {
        private const val TAG = "PreloadManager"
    }

    /**
     * The subclass keeps the generic type ArrayList<FetchData> at runtime so Gson can build a
     * typed list.
     */
    private class FetchDataListType : TypeToken<ArrayList<FetchData>>()

    /**
     * Assigned only in loadCacheFromFile; resolvePlaceholders reads it, so placeholders can be
     * resolved only after the file has started loading.
     */
    private lateinit var storageManager: StorageManager
    private lateinit var appRuntime: ApiManager
    private var locationCallback: MacleJsCallback? = null

    private lateinit var fetchDataList: ArrayList<FetchData>
    /**
     * Key is the request URL with any GET query removed; the value holds query, header, method and
     * a "callback" list. Check-then-remove sequences on it lock the map itself.
     */
    private val prefetchCache = ConcurrentHashMap<String, JSONObject>()
    /**
     * Counts prefetch threads started by dispatchFetch, which refuses new ones once it reaches 10.
     */
    private var requestCount: Int = 0
    var eventSender = FetchDataStorage(maApp.appId, activity)

    /**
     * Empty until a prefetch location succeeds; then it holds that location JSON with
     * locationOrigin "prefetch".
     */
    var lastLocation: JSONObject = JSONObject()
        private set
    /**
     * True while a prefetch location lookup is running.
     */
    var locating: Boolean = false
        private set

    /**
     * Returns the live map itself, so changes made by the caller affect this cache.
     */
    fun packageCache(): MutableMap<String, JSONObject> = prefetchCache

    fun preload() = restoreCacheAsync()

    // 1 from restoreCacheAsync until the cached fetch list is read and dispatched, else 0.
    @Volatile
    private var loadState: Int = 0

    fun getLoadState(): Int = loadState

    /**
     * loadState is set before the thread starts, so getLoadState reads 1 at once; the finally
     * block resets it even when loading throws. Because each entry runs on its own thread, 0 means
     * the entries were dispatched, not that they finished.
     */
    fun restoreCacheAsync() {
        loadState = 1
        val t = Thread(Runnable {
            try {
                loadCacheFromFile()
            } finally {
                loadState = 0
            }
        })
        t.start()
    }

    // Decodes a hex string into bytes, two characters per byte.
    fun hexToBytes(hex: String): ByteArray {
        val len = hex.length
        val bytes = ByteArray(len / 2)
        var i = 0
        // Example: "4a" gives (4 shl 4) + 10 = 74. An odd length makes hex[i + 1] throw, and
        // Character.digit returns -1 for characters that are not hex digits.
        while (i < len) {
            bytes[i / 2] =
                ((Character.digit(hex[i], 16) shl 4) + Character.digit(hex[i + 1], 16)).toByte()
            i += 2
        }
        return bytes
    }

    private fun loadCacheFromFile() {
        // These run outside the try, so a missing engine throws NullPointerException out of the
        // worker thread, and no entry is dispatched.
        appRuntime = maApp.engine?.api!!
        storageManager = maApp.engine?.runtimeManager!!
        try {
            // The whole file is read as text, hex-decoded to UTF-8 JSON and parsed by Gson into
            // fetchDataList.
            val file = AppDiskStore.getPreloadFetchPath().rootPath
            FileInputStream(file).use { inputStream ->
                val inputStreamReader = InputStreamReader(inputStream, Charsets.UTF_8)
                val dataStr = inputStreamReader.buffered().readText()
                val str = String(hexToBytes(dataStr), StandardCharsets.UTF_8)
                val gson = Gson()
                fetchDataList = gson.fromJson(str, FetchDataListType().type)
            }
            // An exception while reading, parsing or dispatching is only logged, and it stops any
            // entries not yet dispatched.
            fetchDataList.forEach {
                dispatchFetch(it)
            }
        } catch (e: Exception) {
            Log.d("PreloadManager", "error:" + e)
        }

    }

    private fun dispatchFetch(fetchData: FetchData) {
        when (fetchData.fetchType) {
            "pre" -> {
                // With the limit at 10, the eleventh and later "pre" entries are logged and
                // dropped.
                if (requestCount < 10) {
                    requestCount++
                    val t = Thread(Runnable {
                        handlePrefetch(fetchData)
                    })
                    t.start()
                } else {
                    Log.d("PreloadManager", "prefetch:fail,request up limit")
                }
            }
            "getLocation" -> {
                val t = Thread(Runnable {
                    requestLocation(fetchData)
                })
                t.start()
            }
            else -> {
                Log.d("PreloadManager", "prefetch:fail,not support fetchType")
            }
        }
    }

    private fun handlePrefetch(fetchData: FetchData) {
        try {
            // params goes through Gson into org.json so that the opt accessors and their defaults
            // can be used.
            val json = Gson().toJson(fetchData.params)
            val params = JSONObject(json)
            val url = params.optString("url")
            val header = params.optJSONObject("header")
            val timeout = params.optInt("timeout", 60000)
            val method = params.optString("method", "GET")
            val rawData = params.optJSONObject("data")
            // A missing or empty data or header becomes a new empty object; otherwise placeholders
            // are replaced inside its JSON text and the result is parsed again.
            val data: JSONObject = if (rawData == null || rawData.length() == 0) {
                JSONObject()
            } else {
                JSONObject(resolvePlaceholders(rawData.toString()))
            }
            val realHeader = if (header == null || header.length() == 0) {
                JSONObject()
            } else {
                JSONObject(resolvePlaceholders(header.toString()))
            }
            // The default is added only when no header name equals content-type, ignoring case.
            if (!hasContentType(realHeader)) {
                realHeader.put("content-type", "application/json")
            }
            // The comparison is case-sensitive, so "get" or "post" is rejected.
            if (method != "POST" && method != "GET") {
                Log.d("PreloadManager", "prefetch:fail,unsupported method")
                return
            }
            // The URL is checked after placeholder substitution, and it is trimmed only for
            // matching.
            val fixUrl = resolvePlaceholders(url)
            val urlPattern: Pattern = Patterns.WEB_URL
            if (!urlPattern.matcher(fixUrl.trim()).matches()) {
                Log.d("PreloadManager", "prefetch:fail,parameter.url invalid")
                return
            }
            var realUrl = fixUrl
            var queryParams: JSONObject = data
            val path: String
            try {
                val uri = URI(fixUrl)
                path = uri.path
                if (method == "GET") {
                    val query = uri.query
                    queryParams = JSONObject()
                    if (query != null) {
                        queryParams = parseQuery(query)
                        realUrl = realUrl.replace(query, "")
                        realUrl = realUrl.substringBeforeLast("?")
                    }
                }
            } catch (e: URISyntaxException) {
                Log.e("PreloadManager", "prefetch:fail,uri format error")
                return
            }
            // realUrl becomes the cache key, while fixUrl, which still has its query, is the
            // address actually requested.
            sendPrefetch(queryParams, realHeader, method!!, realUrl, path, fixUrl, timeout)
        } catch (e: Exception) {
            Log.d("PreloadManager", "prefetch:params format error")
        }
    }

    /**
     * Splits on "&" and then at the first "="; values are not URL-decoded and stay strings. A
     * later duplicate key overwrites an earlier one, and an item with no "=" such as "a" maps to
     * itself, giving {"a":"a"}.
     */
    fun parseQuery(query: String): JSONObject {
        val jsonObject = JSONObject()
        query.split("&").forEach {
            jsonObject.put(
                it.substringBefore("="),
                it.substringAfter("=")
            )
        }
        return jsonObject
    }

    private fun sendPrefetch(
        query: JSONObject,
        header: JSONObject,
        method: String,
        url: String,
        path: String,
        fixUrl: String,
        timeout:Int,
    ) {
        // The entry is stored before the request starts, so callers arriving while it is in flight
        // can match it and add callbacks. It replaces any entry already held for the same URL.
        prefetchCache[url] = JSONObject().apply {
            this.put("query", query)
            this.put("header", header)
            this.put("method", method)
            this.put("callback", ArrayList<MacleJsCallback>())
        }
        // fetchedData describes the request for eventSender, and trans keys that record by the
        // cache URL.
        val fetchedData = JSONObject()
        fetchedData.put("fetchType", "pre")
        fetchedData.put("path", path)
        fetchedData.put("method", method)
        fetchedData.put("query", query)
        fetchedData.put("header", header)
        val trans = JSONObject()
        trans.put("key", url)
        // The body is query.toString() for both methods.
        RequestUtil.sendRequest(
            fixUrl,
            query.toString(),
            method,
            header,
            timeout,
            object : MacleRequest.Callback {
                override fun onFail(errorCode: Int, errorMsg: String) {
                    val tmpData = JSONObject()
                    tmpData.put("errMsg", "request failed," + errorMsg)
                    tmpData.put("data", "")
                    tmpData.put("statusCode", "0607003")
                    // On failure a matching entry is removed without calling its waiting
                    // callbacks; each request still gets its own network answer.
                    synchronized(prefetchCache) {
                        if (prefetchCache.containsKey(url)) {
                            prefetchCache[url]?.let {
                                if (matchesCache(
                                        it,
                                        method,
                                        query,
                                        header
                                    )
                                ) {
                                    prefetchCache.remove(url)
                                }
                            }
                        }
                    }

                    fetchedData.put("fetchedData", tmpData)
                    trans.put("data", fetchedData)
                    eventSender.setStorage(trans)
                    Log.d(TAG, "prefetch:fail,request failed $errorMsg")
                }

                // response must be JSON object text; JSONObject throws JSONException otherwise.
                override fun onSuccess(response: String) {
                    val tmpData = JSONObject(response)
                    // The entry is served and removed only if it still matches this request's
                    // method, query and header. If a later prefetch of the same URL with other
                    // parameters replaced it, this response leaves it untouched.
                    synchronized(prefetchCache) {
                        if (prefetchCache.containsKey(url)) {
                            prefetchCache[url]?.let {
                                if (matchesCache(it, method, query, header)) {
                                    (it.opt("callback") as ArrayList<MacleJsCallback>).forEach { j ->
                                        j.success(tmpData)
                                    }
                                    prefetchCache.remove(url)
                                }
                            }
                        }
                    }

                    fetchedData.put("fetchedData", tmpData)
                    // Seconds since the epoch.
                    fetchedData.put("timeStamp", System.currentTimeMillis() / 1000)
                    trans.put("data", fetchedData)
                    eventSender.setStorage(trans)
                    Log.d(TAG, "prefetch:success")
                }
            })
    }

    /**
     * The method must match exactly, then query and header are compared with paramsMatch; a stored
     * entry lacking query or header never matches.
     */
    fun matchesCache(
        jsonObject: JSONObject,
        method: String,
        query: JSONObject,
        header: JSONObject
    ): Boolean {
        if (jsonObject.optString("method") != method) {
            return false
        }
        return if (jsonObject.optJSONObject("query") != null && paramsMatch(
                jsonObject.optJSONObject("query"),
                query
            )
        ) {
            jsonObject.optJSONObject("header") != null && paramsMatch(jsonObject.optJSONObject("header"), header)
        } else {
            false
        }
    }

    /**
     * Uses the same lock as the network callbacks, so a callback is never added to a list that
     * onSuccess has already run and removed.
     */
    fun addCallback(key: String, callback: MacleJsCallback) {
        synchronized(prefetchCache) {
            (prefetchCache[key]?.opt("callback") as ArrayList<MacleJsCallback>).add(callback)
        }
    }

    fun removeCache(key: String) {
        prefetchCache.remove(key)
    }

    fun getCachedParams(key: String): JSONObject? {
        return prefetchCache[key]
    }

    fun hasCache(key: String): Boolean {
        return prefetchCache.containsKey(key)
    }

    fun getCacheSize(): Int {
        return prefetchCache.size
    }

    /**
     * Only one callback is kept; a later registration replaces the earlier one.
     */
    fun registerLocationCallback(callback: MacleJsCallback) {
        locationCallback = callback
    }

    /**
     * The top-level key counts must be equal. Both sides are then lowercased as whole JSON text,
     * so keys and string values compare without case: {"A":"X"} matches {"a":"x"}. Since the
     * counts are equal and every preload key must match, a key missing from the request fails the
     * check.
     */
    fun paramsMatch(preloadParam: JSONObject, requestParam: JSONObject): Boolean {
        if (preloadParam.length() != requestParam.length()) {
            return false
        }
        val preloadParamLower = JSONObject(preloadParam.toString().lowercase())
        val requestParamLower = JSONObject(requestParam.toString().lowercase())
        for (key in preloadParamLower.keys()) {
            if (!valuesMatch(preloadParamLower.opt(key), requestParamLower.opt(key))) {
                return false
            }
        }
        return true
    }

    /**
     * Nested objects recurse, and arrays must have the same length and match element by element in
     * order. Any other values use equals, so the number 1 and the string "1" differ.
     */
    private fun valuesMatch(a: Any?, b: Any?): Boolean = when {
        a is JSONObject && b is JSONObject -> paramsMatch(a, b)
        a is JSONArray && b is JSONArray ->
            a.length() == b.length() && (0 until a.length()).all { valuesMatch(a.opt(it), b.opt(it)) }
        else -> a == b
    }

    fun hasContentType(header: JSONObject): Boolean {
        for (key in header.keys()) {
            if (key.lowercase() == "content-type") {
                return true
            }
        }
        return false
    }

    // Replaces each ${key} placeholder with the stored value; a ".decrypt" suffix asks storage to decrypt it.
    private fun resolvePlaceholders(data: String): String {
        // The pattern allows only letters, digits and dots. The key drops "${" and "}", or "${"
        // and ".decrypt}" (9 characters). Example: "${user.token.decrypt}" gives key "user.token"
        // with encrypt true.
        val pattern = "\\$\\{[0-9a-zA-Z.]*\\}".toRegex()
        var result = data
        pattern.findAll(data).forEach {
            var json = ""
            val isDecode = ("\\.decrypt".toRegex().find(it.value) != null)
            val key = it.value.substring(2, if (isDecode) it.value.length - 9 else it.value.length - 1)
            // The substituted value is whatever json holds once runBlocking returns; on fail it is
            // the empty string.
            runBlocking {
                val param = JSONObject().put("key", key).put("encrypt", isDecode).toString()
                storageManager.callApi("getStorage", param, object : MacleJsCallback {
                    override fun fail(outputParams: JSONObject) {
                        json = ""
                    }

                    override fun success(outputParams: JSONObject) {
                        json = outputParams.optString("data", "")
                    }
                })
            }

            // Inside JSON text the value is written as an escaped JSON string body.
            result = result.replace(
                it.value,
                if (data.startsWith("{")) JSONObject.quote(json).let { q -> q.substring(1, q.length - 1) } else json
            )
        }
        // Each placeholder text is replaced at every place it occurs in result.
        return result
    }

    /**
     * Both the app's location scope and the runtime permissions are required; otherwise the
     * attempt is only logged, and no callback is told.
     */
    private fun requestLocation(fetchData: FetchData) {
        try {
            if (maApp.engine?.permissionManager?.isScopeAllowed("scope.location") == true && PermissionUtil.hasPermissions(
                    activity,
                    LocationUtil.getRequiredPermissions()
                )
            ) {
                // Gives this worker thread a Looper. Looper.prepare throws if the thread already
                // has one, which a fresh thread from dispatchFetch does not.
                Looper.prepare()
                locating = true
                // The whole FetchData is serialized, and type, isHighAccuracy and
                // highAccuracyExpireTime are read from its top level, with defaults "wgs84", false
                // and 3000.
                val json = JSONObject(Gson().toJson(fetchData))
                val coordType: String = if (json.has("type")) json.getString("type") else "wgs84"
                val isHighAccuracy: Boolean = json.optBoolean("isHighAccuracy")
                val highAccuracyExpireTime: Long = json.optLong("highAccuracyExpireTime", 3000)
                // The second argument is true only for "wgs84"; any other type passes false.
                LocationUtil.startLocation(
                    activity,
                    coordType == "wgs84",
                    isHighAccuracy,
                    highAccuracyExpireTime,
                    object : LocationListener2 {
                        // locating is cleared before the callback runs.
                        override fun onFail() {
                            locating = false
                            locationCallback?.fail()
                            Log.d(TAG, "getLocation:fail")
                            LocationUtil.postStateToMainThread("end location")
                        }

                        // lastLocation is set after the callback has received the result.
                        override fun onSuccess(location: Location) {
                            val res = LocationUtil.locationToJson(location)
                            locating = false
                            res.put("locationOrigin", "prefetch")
                            locationCallback?.success(res)
                            lastLocation = res
                            Log.d(TAG, "getLocation:success")
                            LocationUtil.postStateToMainThread("end location")
                        }
                    })
            } else {
                Log.d("PreloadManager", "getLocation:fail,do not have permission")
            }
        } catch (e: Exception) {
            Log.d("PreloadManager", "getLocation:fail")
        }

    }
}
