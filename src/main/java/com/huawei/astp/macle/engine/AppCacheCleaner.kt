package com.huawei.astp.macle.engine

import com.huawei.astp.macle.store.AppDiskStore
import com.huawei.astp.macle.util.file.AppFileDir

/**
 * Lifecycle handler for app cache cleanup and update checking.
 */
class AppCacheCleaner(
    private val rootPath: AppFileDir,
    private val miniAppEngine: MiniAppEngine
) : LogicNativeHandler() {

    override fun onServiceStart() {
        miniAppEngine.startViewLayer()
        // The update check finishes before the app files are deleted, and both run off the calling
        // thread.
        Thread {
            miniAppEngine.checkUpdate()
            AppDiskStore.deleteAppFiles(rootPath)
        }.start()
    }

    override fun start() {
        BridgeLogger.flush()
        // Logs are flushed before the loader reports ready.
        onLogicReady()
    }
}
