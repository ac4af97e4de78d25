package com.huawei.astp.macle.sdk;

/**
 * The SDK environment the host set up.
 */
public interface MacleEnv {
    void addExternalApi(MacleNativeApi api);

    void addExternalScope(MaclePermissionScope scope);

    MacleEventHandler getEventHandler();

    MacleSettings settings();
}
