/*
 * Caches a single SDK access token and refreshes it through an auth request built from the host's
 * request head and the app's package name. fetchAccessToken delivers the token through a callback,
 * while getAccessTokenBlocking waits on a latch. Both reuse the cached value while it is inside
 * its validity window. On the main thread the fetch runs on a new thread instead of inline.
 */
package com.huawei.astp.macle.manager

import android.os.Looper
import android.util.Log
import com.huawei.astp.macle.sdk.MacleRequest
import com.huawei.astp.macle.sdkimpl.SdkInstanceHolder
import com.huawei.astp.macle.util.MacleApiRequests
import org.json.JSONObject
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

object AccessTokenManager {

    private const val TAG = "AccessTokenManager"

    /**
     * Both paths write this field. The auth success handler sets it, and LatchTokenCallback
     * overwrites it with whatever result arrives, including the empty string on failure.
     */
    private var accessToken: String = ""
    /**
     * This is the validity window in milliseconds. With both fields at 0 the freshness check is
     * false, so the first call always fetches.
     */
    private var tokenValidityMillis: Long = 0
    private var tokenFetchTime: Long = 0

    /**
     * Returns the stored value without checking whether its window has passed.
     */
    fun getCachedToken(): String = getCacheAccessToken()

    fun getCacheAccessToken(): String {
        return accessToken
    }

    fun fetchAccessToken(callback: AccessTokenCallback) {
        // Example: expires_in 3600 gives a window of 3,600,000 ms, so a call 10 minutes after the
        // fetch returns the cached token.
        if (System.currentTimeMillis() - tokenFetchTime < tokenValidityMillis) {
            callback.onResult(accessToken)
        } else { // fetch new token
            val tokenFetcher = AccessTokenFetcher(callback)
            if (Looper.getMainLooper() == Looper.myLooper()) {
                Thread(tokenFetcher).start()
            } else {
                tokenFetcher.run()
            }
        }
    }

    fun getAccessTokenBlocking(forceRefresh: Boolean = false): String {
        // forceRefresh skips the cache check and always starts a new fetch.
        if (System.currentTimeMillis() - tokenFetchTime < tokenValidityMillis && !forceRefresh) {
            return accessToken
        }
        val countDownLatch = CountDownLatch(1)
        val callback = LatchTokenCallback(countDownLatch)
        val tokenFetcher = AccessTokenFetcher(callback)
        if (Looper.getMainLooper() == Looper.myLooper()) {
            Thread(tokenFetcher).start()
            // On the main thread the wait is capped at 3 seconds. If the fetch has not finished by
            // then, the method returns whatever accessToken holds, which may be the previous
            // token.
            countDownLatch.await(3, TimeUnit.SECONDS)
        } else {
            tokenFetcher.run()
            countDownLatch.await()
        }
        return accessToken
    }

    interface AccessTokenCallback {
        fun onResult(accessToken: String)
    }

    private class AccessTokenFetcher(private val callback: AccessTokenCallback) : Runnable {
        override fun run() {
            val requestHead = SdkInstanceHolder.currentInstance.eventHandler.requestHead
            // Without a request head no auth request is made, and the callback gets the empty
            // string.
            if (requestHead == null) {
                callback.onResult("")
                return
            }
            val partnerId = requestHead.optString("third-party-id", "")
            val packageName = SdkInstanceHolder.currentInstance.getContext().packageName
            MacleApiRequests.requestSdkAuth(partnerId, packageName, object : MacleRequest.Callback {
                override fun onFail(code: Int, errorMsg: String) {
                    Log.d(TAG, "getAccessToken fail")
                    callback.onResult("")
                }

                override fun onSuccess(response: String) {
                    val data = JSONObject(JSONObject(response).getString("data"))
                    val content = data.getJSONObject("content")
                    accessToken = content.optString("access_token", "")
                    // expires_in is read in seconds and scaled to milliseconds; a missing value
                    // gives 0, so the next call fetches again.
                    tokenValidityMillis = content.optLong("expires_in") * 1000
                    tokenFetchTime = System.currentTimeMillis()
                    Log.d(
                        TAG,
                        "accessToken updated, expires_in = $tokenValidityMillis"
                    )
                    callback.onResult(accessToken)
                }
            })
        }
    }

    private class LatchTokenCallback(private val latch: CountDownLatch) : AccessTokenCallback {
        override fun onResult(accessToken: String) {
            AccessTokenManager.accessToken = accessToken
            latch.countDown()
        }
    }
}
