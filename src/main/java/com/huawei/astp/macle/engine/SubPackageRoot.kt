package com.huawei.astp.macle.engine

import com.huawei.astp.macle.store.AppDiskStore
import com.huawei.astp.macle.store.AppInstance
import com.huawei.astp.macle.util.file.AppFileDir

// Sub package info, bind subRoot and its app storage path
class SubPackageRoot(
    val root: String,
    appInstance: AppInstance
) {
    /**
     * The path is resolved once, at construction, from the instance and root.
     */
    val appFiles: AppFileDir = AppDiskStore.getAppSubPath(appInstance, root)
    /**
     * Set to true only by a successful app-service load.
     */
    var loaded: Boolean = false
}
