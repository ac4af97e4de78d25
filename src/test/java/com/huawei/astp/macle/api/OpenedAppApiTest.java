package com.huawei.astp.macle.api;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.huawei.astp.macle.OpenedMiniApp;
import com.huawei.astp.macle.store.SdkFlowFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;

/** The API tests' common start: the sample app opened behind the licence check, freed after each test. */
abstract class OpenedAppApiTest {
    protected OpenedMiniApp opened;

    @BeforeClass
    public static void startStandIn() throws Exception {
        SdkFlowFixture.standIn();
        // Activities get their own context with a display, as on a device (getSystemInfo reads it).
        System.setProperty("robolectric.createActivityContexts", "true");
    }

    @Before
    public void open() throws Exception {
        opened = OpenedMiniApp.open();
    }

    @After
    public void close() {
        opened.close();
    }

    /** Calls without waiting, for the APIs that answer after a dialog; OpenedMiniApp.answerTo(callbackId) waits. */
    protected void invoke(String command, String params, int callbackId) {
        opened.logicBridge().invoke(command, params, callbackId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The errMsg of a call that must fail. */
    protected String error(String command, String params) throws Exception {
        OpenedMiniApp.Answer answer = opened.call(command, params);
        assertTrue(answer.toString(), answer.fail);
        return answer.result.getString("errMsg");
    }
}
