/*
 * Serves the mini-app request for background-fetched data. invoke finds the engine from the host
 * activity's class name and accepts only the "pre" fetch type. It then starts a new thread that
 * polls the engine's preload manager every 100 ms until its load state is 0. That thread asks the
 * event sender for the data, wrapping the JS callback in BackgroundFetchCallback so that results
 * are posted to the main thread. simpleInvoke does nothing.
 */
package com.huawei.astp.macle.api

import com.huawei.astp.macle.engine.MiniAppEngine
import com.huawei.astp.macle.manager.ActivityAppRegistry
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleNativeApi
import com.huawei.astp.macle.sdk.MacleNativeApiContext
import com.huawei.astp.macle.sdk.MacleNativeApiName
import org.json.JSONObject

@MacleNativeApiName("getBackgroundFetchData")
class BackgroundFetchApi: MacleNativeApi {

    companion object {
        const val API_NAME: String="getBackgroundFetchData"

        val instance = BackgroundFetchApi()

        /**
         * This method blocks the thread it runs on while it waits, so it is called only from the
         * worker thread that invoke starts.
         */
        private fun fetchData(engine: MiniAppEngine?, fetchType: String?, callback: MacleJsCallback) {
            // 判断管理器初始化是否完成
            while (engine!!.preloadManager.getLoadState() != 0) {
                // 预加载未完成
                Thread.sleep(100)
            }
            // 初始化完成后获取预加载管理器
            val backgroundMgr = engine.preloadManager.eventSender

            backgroundMgr.getFetchData(fetchType!!, BackgroundFetchCallback(callback))
        }
    }

    override fun invoke(
        context: MacleNativeApiContext, params: JSONObject, callback: MacleJsCallback
    ) {
        val localClassName = context.macleGui.hostActivity.javaClass.name
        val app=ActivityAppRegistry.getApp(localClassName)
        val engine=app?.engine
        // A missing fetchType defaults to "pre", so leaving out the key passes the check below.
        val fetchType = params.optString("fetchType", "pre")
        // The type is checked before the engine, so an unsupported type is reported even when no
        // app is registered for the activity.
        if (fetchType != "pre") {
            callback.fail(
                JSONObject().put(
                    "errMsg", "getBackgroundFetchData:fail, unsupported fetchType"
                )
            )
            return
        }
        if (engine == null) {
            callback.fail(
                JSONObject().put(
                    "errMsg", "getBackgroundFetchData:fail, app not found"
                )
            )
            return
        }
        // invoke returns at once, and the wait for preloading and the fetch run on this new
        // thread.
        Thread { fetchData(engine, fetchType, callback) }.start()
    }

    override fun simpleInvoke(
        context: MacleNativeApiContext, params: JSONObject, callback: MacleJsCallback
    ) {
    }

}
