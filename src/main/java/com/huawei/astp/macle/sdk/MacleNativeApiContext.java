package com.huawei.astp.macle.sdk;

/**
 * What a native API sees of the mini app that calls it.
 */
public interface MacleNativeApiContext {
    MacleGui getMacleGui();

    String getAppId();

    MacleEnv getEnv();
}
