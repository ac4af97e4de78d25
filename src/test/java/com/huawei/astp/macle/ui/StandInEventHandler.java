package com.huawei.astp.macle.ui;

import com.huawei.astp.macle.sdk.v2.adapter.DefaultMacleEventHandler;

/** The host's event handler pointed at the stand-in server; the slot activity makes its own from the class name. */
public class StandInEventHandler extends DefaultMacleEventHandler {
    public static String serverUrl = "";

    @Override
    public String getServerConfig() {
        return serverUrl;
    }
}
