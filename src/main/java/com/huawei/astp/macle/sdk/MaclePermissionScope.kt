package com.huawei.astp.macle.sdk

import com.huawei.astp.macle.sdkimpl.PermissionScopeImpl

/**
 * A permission scope a mini app asks the user for, with the text shown and the answer given.
 */
interface MaclePermissionScope {
    val id: String
    val name: String
    val description: String
    val type: MaclePermissionScopeType
    val authResult: AuthResult
    val permissionList: List<String>

    /**
     * Builds a PermissionScopeImpl; the type stays PRESET unless set.
     */
    class Builder {
        private val scope = PermissionScopeImpl()

        fun withId(id: String) = apply { scope.id = id }

        fun withName(name: String) = apply { scope.name = name }

        fun withDescription(description: String) = apply { scope.description = description }

        fun withType(type: MaclePermissionScopeType) = apply { scope.type = type }

        fun withPermissionList(permissions: List<String>) = apply { scope.addPermissions(permissions) }

        fun build(): MaclePermissionScope = scope
    }
}
