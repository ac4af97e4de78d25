package com.huawei.astp.macle.sdk;

/**
 * Result of a runtime permission request.
 */
public interface MaclePermissionCallback {
    void callback(String[] permissions, int[] grantResults);
}
