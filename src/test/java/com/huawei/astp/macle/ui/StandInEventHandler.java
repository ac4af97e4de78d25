package com.huawei.astp.macle.ui;

import com.huawei.astp.macle.manager.ActivityPool;
import com.huawei.astp.macle.sdk.v2.adapter.DefaultMacleEventHandler;
import com.huawei.astp.macle.sdkimpl.MacleSettingsImpl;
import com.huawei.astp.macle.sdkimpl.SdkInstanceHolder;

import java.io.IOException;

import org.robolectric.RuntimeEnvironment;

import stubs.StandInServer;

/** The host's event handler pointed at the stand-in server; the slot activity makes its own from the class name. */
public class StandInEventHandler extends DefaultMacleEventHandler {
    public static String serverUrl = "";

    @Override
    public String getServerConfig() {
        return serverUrl;
    }

    /** Starts the stand-in server and the SDK with this handler pointed at it. */
    public static StandInServer startSdk() throws IOException {
        StandInServer server = StandInServer.start();
        serverUrl = server.baseUrl();
        SdkInstanceHolder.INSTANCE.init(RuntimeEnvironment.getApplication(), new StandInEventHandler(), new MacleSettingsImpl());
        return server;
    }

    /** The slot pool is process-wide: frees the app's slot for the next test. */
    public static void releaseSlot(String appId) {
        Class<?> slot = ActivityPool.INSTANCE.findActivityByAppId(appId);
        if (slot != null) ActivityPool.INSTANCE.releaseActivity(slot.getName());
    }
}
