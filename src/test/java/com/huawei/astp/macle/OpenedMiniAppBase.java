package com.huawei.astp.macle;

import com.huawei.astp.macle.store.SdkFlowFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tests of one mini app opened behind the licence check: the stand-in first, then the app, freed after. */
@RunWith(RobolectricTestRunner.class)
public abstract class OpenedMiniAppBase {
    protected OpenedMiniApp opened;

    @BeforeClass
    public static void startStandIn() throws Exception {
        SdkFlowFixture.standIn();
    }

    /** What must be in place before the app's activity starts. */
    protected void beforeOpen() throws Exception {
    }

    @Before
    public void openMiniApp() throws Exception {
        beforeOpen();
        opened = OpenedMiniApp.open();
    }

    @After
    public void closeMiniApp() {
        opened.close();
    }
}
