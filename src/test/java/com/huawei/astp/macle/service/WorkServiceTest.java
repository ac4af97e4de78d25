/*
 * Checks that WorkService links the host and a mini app's activity in both directions. The
 * beforeOpen hook binds the service before OpenedMiniAppBase opens "sample", so the host's
 * ServiceHelper and the slot activity use the same running service. Each test sends one message
 * one way: the host stops the app, the app's activity reports its own close, the host changes a
 * permission, or a start result reaches the host's registered callback. ServiceHelper's sender is
 * cleared after every test.
 */
package com.huawei.astp.macle.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.huawei.astp.macle.OpenedMiniAppBase;
import com.huawei.astp.macle.manager.ActivityPool;
import com.huawei.astp.macle.model.CallbackInfo;
import com.huawei.astp.macle.permission.PermissionManager;
import com.huawei.astp.macle.sdk.MacleCallback;
import com.huawei.astp.macle.sdk.v2.MacleClient;
import com.huawei.astp.macle.sdkimpl.SdkInstanceHolder;
import com.huawei.astp.macle.sdkimpl.ServiceHelper;
import com.huawei.astp.macle.store.SdkFlowFixture;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;

/**
 * The host and a mini app's activity, each bound to the WorkService, reach each other through it:
 * close requests, closes, permission changes and start results.
 */
public class WorkServiceTest extends OpenedMiniAppBase {
    @Override
    protected void beforeOpen() throws Exception {
        // Runs before the app is opened, so the slot activity binds to the service started here.
        SdkFlowFixture.bindWorkService();
    }

    @After
    public void unbind() {
        // The sender is held by the ServiceHelper singleton and would otherwise reach into the
        // next test's service.
        ServiceHelper.INSTANCE.setSender(null);
    }

    @Test
    public void theHostsStopReachesTheAppsActivity() throws Exception {
        MacleClient.stopApplet("sample", false);

        // The stop passes through the service to the app's activity, which is left finishing, and
        // the host's pool drops the app.
        assertTrue(opened.slot.isFinishing());
        assertNull(ActivityPool.INSTANCE.findActivityByAppId("sample"));
    }

    @Test
    public void anActivityClosedByTheUserFreesItsSlotInTheHost() {
        opened.slot.finish();
        // Finishing and running the lifecycle to destroy frees the slot in the host without any
        // host call.
        opened.controller.pause().stop().destroy();

        assertNull(ActivityPool.INSTANCE.findActivityByAppId("sample"));
    }

    @Test
    public void aScopeChangedInTheHostReachesTheRunningApp() throws Exception {
        // The scopes of the running app's engine; camera starts not allowed.
        PermissionManager scopes = opened.slot.getMaApp().getEngine().getPermissionManager();
        assertFalse(scopes.isScopeAllowed(PermissionManager.SCOPE_CAMERA));

        // The permission string is "scope:ALLOW", addressed to the slot activity by its class
        // name.
        ServiceHelper.INSTANCE.getSender().updatePermissions(opened.slot.getClass().getName(), PermissionManager.SCOPE_CAMERA + ":ALLOW");

        assertTrue(scopes.isScopeAllowed(PermissionManager.SCOPE_CAMERA));
    }

    @Test
    public void aStartResultSentFromTheAppsProcessReachesTheHostsCallback() throws Exception {
        AtomicReference<String> result = new AtomicReference<>();
        // The key "sample_start" ties the result sent below to this callback.
        SdkInstanceHolder.getCurrentInstance().registerCallback("sample_start", new MacleCallback<CallbackInfo>() {
            @Override public void onSuccess(CallbackInfo info) { result.set("success " + info.getCode()); }
            @Override public void onFail(CallbackInfo info) { result.set("fail " + info.getCode()); }
        });

        // isSuccess true routes the result to onSuccess, so the recorded text is "success 0".
        ServiceHelper.INSTANCE.getSender().callBackResult("sample_start", new CallbackInfo(0, "started"), true);

        assertEquals("success 0", result.get());
    }
}
