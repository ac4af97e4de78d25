package com.huawei.astp.macle.ui;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StandInServer;

/** Tests of the SDK started with the stand-in's event handler; the stand-in stops after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInSdkTest {
    private StandInServer server;

    @Before
    public void startSdk() throws Exception {
        server = StandInEventHandler.startSdk();
    }

    @After
    public void stopStandIn() {
        server.stop();
    }
}
