/*
 * Mutable permission scope that starts with empty texts, PRESET type, DEFAULT auth result and no
 * permissions, and is filled in property by property.
 */
package com.huawei.astp.macle.sdkimpl

import com.huawei.astp.macle.sdk.AuthResult
import com.huawei.astp.macle.sdk.MaclePermissionScope
import com.huawei.astp.macle.sdk.MaclePermissionScopeType

class PermissionScopeImpl : MaclePermissionScope {
    override var id: String = ""
    override var name: String = ""
    override var description: String = ""
    override var type: MaclePermissionScopeType = MaclePermissionScopeType.PRESET
    override var authResult: AuthResult = AuthResult.DEFAULT
    override val permissionList = mutableListOf<String>()

    fun addPermissions(permissions: List<String>) {
        // Appends in order without removing duplicates; an empty list changes nothing.
        permissionList.addAll(permissions)
    }
}
