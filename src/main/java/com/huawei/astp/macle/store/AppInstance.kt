/*
 * Identifies one mini app instance by app id, instance id and version.
 */
package com.huawei.astp.macle.store

data class AppInstance(val appId: String, val appInstanceId: String, val version: String)
