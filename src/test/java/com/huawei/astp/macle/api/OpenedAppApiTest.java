package com.huawei.astp.macle.api;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.huawei.astp.macle.OpenedMiniApp;
import com.huawei.astp.macle.OpenedMiniAppBase;

/** The API tests' start: the sample app opened behind the licence check, with two ways to call it. */
abstract class OpenedAppApiTest extends OpenedMiniAppBase {
    @Override
    protected void beforeOpen() {
        // Activities get their own context with a display, as on a device (getSystemInfo reads it).
        System.setProperty("robolectric.createActivityContexts", "true");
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
