package com.huawei.astp.macle.sdk;

/**
 * The user's answer for a permission scope.
 */
public enum AuthResult {
    DEFAULT,
    ALLOW,
    DENY
}
