/*
 * Base for activities that run the SDK inside the app's own process. It initializes the shared
 * SdkInstanceHolder once from the application context. The nested subclasses differ only in their
 * log tag.
 */
package com.huawei.astp.macle.ui

import com.huawei.astp.macle.sdk.MacleEventHandler
import com.huawei.astp.macle.sdk.MacleSettings
import com.huawei.astp.macle.sdkimpl.SdkInstanceHolder

open class SingleProcessBaseActivity : MaBaseActivity() {
    override var TAG = "[SingleProcessBaseActivity]"

    override fun initMacleSdkEnvironment(eventHandler: MacleEventHandler, macleSettings: MacleSettings) {
        // Only the first activity to start initializes the SDK. Later activities reuse that
        // instance, and their eventHandler and settings are ignored.
        if (!SdkInstanceHolder.isInitialized()) {
            SdkInstanceHolder.init(applicationContext, eventHandler, macleSettings)
        }
    }

    /**
     * 6个单进程活动空间
     */
    class SingleProcessActivity0 : SingleProcessBaseActivity() {
        /**
         * A separate class per slot gives each one its own Activity component; TAG marks which
         * slot wrote a log line.
         */
        override var TAG = "[SingleProcessActivity0]"
    }
    class SingleProcessActivity1 : SingleProcessBaseActivity() {
        override var TAG = "[SingleProcessActivity1]"
    }
    class SingleProcessActivity2 : SingleProcessBaseActivity() {
        override var TAG = "[SingleProcessActivity2]"
    }
    class SingleProcessActivity3 : SingleProcessBaseActivity() {
        override var TAG = "[SingleProcessActivity3]"
    }
    class SingleProcessActivity4 : SingleProcessBaseActivity() {
        override var TAG = "[SingleProcessActivity4]"
    }
    class SingleProcessActivity5 : SingleProcessBaseActivity() {
        override var TAG = "[SingleProcessActivity5]"
    }
}
