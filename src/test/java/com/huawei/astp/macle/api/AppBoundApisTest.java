/*
 * Each test drives JS APIs of the opened sample app. Calls that raise a permission dialog are
 * started with invoke under a callback id, the dialog's button is clicked, and answerTo reads the
 * reply. Calls that answer without a dialog go through opened.call. Scopes granted in one call
 * show up in later getSetting and openSetting answers, and calls that need the management server
 * end in its refusal.
 */
package com.huawei.astp.macle.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.huawei.astp.macle.OpenedMiniApp;
import com.huawei.astp.macle.R;
import com.huawei.astp.macle.engine.MiniAppEngine;
import com.huawei.astp.macle.store.SdkFlowFixture;
import com.huawei.astp.macle.ui.AuthSettingActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Authorisation and lifecycle APIs through the logic layer's bridge in the opened sample app. The
 * login scopes come from the management server's config, which the licence check keeps away.
 */
@RunWith(RobolectricTestRunner.class)
public class AppBoundApisTest extends OpenedAppApiTest {

    @Test
    public void authorisationAnswersTheGrantedScopes() throws Exception {
        // The call under id 1 stays pending until the permission dialog is answered; answerTo(1)
        // then waits for its logic-layer reply.
        invoke("authorize", "{\"scope\":\"scope.location\"}", 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.permission_allow_button).performClick();
        assertEquals("permission authorize allow", OpenedMiniApp.answerTo(1).result.getString("errMsg"));

        JSONObject setting = opened.call("getSetting", "{}").result;
        assertTrue(setting.getJSONObject("authSetting").getBoolean("scope.location"));
        JSONObject opening = opened.call("openSetting", "{}").result;
        assertTrue(opening.getJSONObject("authSetting").getBoolean("scope.location"));
        // openSetting does two things: it answers the current settings, and it starts
        // AuthSettingActivity for this app with the appId extra.
        Intent settings = shadowOf(opened.slot).getNextStartedActivity();
        assertEquals(AuthSettingActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("sample", settings.getStringExtra("appId"));

        // The app's id and name are the ones passed to createMacleApp in OpenedMiniApp.open.
        JSONObject info = opened.call("getsmallappinfo", "{}").result;
        assertEquals("sample", info.getString("appId"));
        assertEquals("Sample", info.getString("name"));

        // The login scopes, both allowed in one dialog; the host's event handler gives no user info or code.
        invoke("getOpenUserInfo", "{}", 2);
        Dialog login = ShadowDialog.getLatestDialog();
        login.findViewById(R.id.permission_allow_button).performClick();
        assertEquals("getOpenUserInfo: ok", OpenedMiniApp.answerTo(2).result.getString("errMsg"));
        assertEquals("getAuthCode: fail, get authCode fail",
                opened.call("getAuthCode", "{\"scopes\":[\"AUTH_USER\"]}").result.getString("errMsg"));
    }

    @Test
    public void lifecycleRestartsLeavesOrAsksTheServer() throws Exception {
        // The app to go to is looked up on the management server, which refuses without a licence.
        assertEquals("navigateToMiniProgram fail, query the mini app fail.",
                opened.call("navigateToMiniProgram", "{\"appId\":\"other\",\"path\":\"pages/a\"}").result.getString("errMsg"));

        // The engine is kept to compare identity after applyUpdate. waitFor polls until the slot
        // holds a different engine object, so the update rebuilds the engine rather than changing
        // it in place.
        MiniAppEngine before = opened.slot.getMaApp().getEngine();
        invoke("applyUpdate", "{}", 1);
        SdkFlowFixture.waitFor(() -> opened.slot.getMaApp().getEngine() != before);
        assertNotSame(before, opened.slot.getMaApp().getEngine());

        // close finishes the slot activity, and an exitMiniProgram called after it is still
        // answered without failure.
        assertEquals("close miniApp success", opened.call("close", "{}").result.getString("errMsg"));
        assertTrue(opened.slot.isFinishing());
        assertFalse(opened.call("exitMiniProgram", "{}").fail);
    }

    @Test
    public void badInputsAnswerTheirOwnErrors() throws Exception {
        // Each check here covers one refusal branch: an empty scope, a denied dialog, missing
        // scopes, a scope getAuthCode does not accept, a missing appId, and params without a path.
        assertEquals("param invalid. return", error("authorize", "{\"scope\":\"\"}"));
        invoke("authorize", "{\"scope\":\"scope.camera\"}", 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.permission_deny_button).performClick();
        assertEquals("permission authorize deny", OpenedMiniApp.answerTo(1).result.getString("errMsg"));
        assertEquals("getAuthCode: fail, scopes is needed", error("getAuthCode", "{}"));
        // scope.userInfo is refused by name, while AUTH_USER in the other test gets past this
        // check and fails later, so getAuthCode takes different scope names from authorize.
        assertEquals("getAuthCode: fail, input param scope: scope.userInfo illegal", error("getAuthCode", "{\"scopes\":[\"scope.userInfo\"]}"));
        assertEquals("navigateToMiniProgram fail, the appId in param is empty.", error("navigateToMiniProgram", "{}"));
        assertEquals("navigateToMiniProgram fail, there is params but no path.",
                error("navigateToMiniProgram", "{\"appId\":\"other\",\"params\":\"a=1\"}"));
    }
}
